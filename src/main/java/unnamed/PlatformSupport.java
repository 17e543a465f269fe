/*
 * Runs a connection session as a static state machine and drives the app's start-up and shutdown
 * around it. handleEvent changes state and arms timers of job type 43. Their Integer payloads are
 * decoded in onTimerFired and mostly turned back into events. Start-up is separate: tryStartLogin
 * and loadRmsSettings coordinate through loginPhase, rmsState and flags guarded by stateLock, and
 * a finished pass sets state 0 or raises event 0. stopSession cancels the timers and defers
 * teardown to job 24, whose Boolean payload matches what onSessionClosed unboxes; onSessionClosed
 * then resets state to 0, and shutdown waits for RMS loading before exiting.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import javax.microedition.lcdui.Canvas;

/**
 * Static state machine for the session. -1 and 0 are the starting states, 1 to 3 count as
 * connecting, 4 and 6 as active (connected), and 5 is final. Events arrive through handleEvent and timer
 * payloads through onTimerFired.
 */
public class PlatformSupport
{
    /**
     * Starts at -1. Once it is 5, handleEvent ignores every event.
     */
    private static int state = -1;
    /**
     * Both delays are in seconds; restartTimer multiplies them by 1000.
     */
    private static int slowDelay = 10;
    private static int fastDelay = 2;
    /**
     * Index into retryDelays. Events 7 and 11 advance it and event 3 resets it to 0. Example:
     * event 11 at index 0 restarts after 1 s and leaves index 1, so the next event 11 waits 30 s.
     */
    public static int retryIndex = 0;
    private static int[] retryDelays = {1, 30, 120};
    public static boolean sessionActive = false;
    /**
     * Restart job with payload 0, which onTimerFired turns into event 0. restartTimer cancels any
     * previous one, so at most one is held.
     */
    private static ScheduledJob pendingTimer;
    /**
     * Recomputed on event 0. While true, event 1 arms a 22.5 s retryTimer whose payload 7 raises
     * event 13, and event 13 clears this flag.
     */
    public static boolean loginRequired = true;
    public static boolean isOffline = false;
    public static boolean isBlocked = false;
    public static boolean isDisabled = false;
    /**
     * Millisecond timestamp refreshed by event 14 in state 4 and on each entry to state 4; the
     * payload 1 idle check measures against it.
     */
    public static long lastActivityTime = 0L;
    /**
     * Holds, in turn, the idle check (payload 1), the sleep warning (payload 4) or the final
     * countdown (payload 2).
     */
    private static ScheduledJob sleepTimer;
    /**
     * Payload 6 timeout armed on event 0; it is cancelled once event 1 arrives in state 1.
     */
    private static ScheduledJob wakeTimer;
    private static ScheduledJob retryTimer;
    /**
     * Repeating payload 5 job that exists only while in state 6.
     */
    private static ScheduledJob heartbeatTimer;
    /**
     * Set when state 6 gets event 16, so a later event 14 in state -1 or 0 starts connecting just
     * as event 0 would.
     */
    private static boolean pendingResume;
    private static AlertBox dialog;
    /**
     * Serialises processPending's event 0 with onSessionClosed's reset to state 0.
     */
    private static Object lock;
    private static String errorMessage;
    /**
     * 0 means untried, 1 means a tryStartLogin pass has begun, 2 means login is done or has
     * failed. checkError only shows an error in phase 1.
     */
    private static int loginPhase;
    private static boolean processing;
    /**
     * 0 means not loaded, 1 loading, 2 finished. loadRmsSettings sets 2 even after an open
     * failure.
     */
    private static int rmsState;
    private static boolean profileSent;
    private static boolean credentialsChecked;
    public static boolean ready;
    private static boolean needsRecovery;
    private static boolean awaitingRecovery;
    public static boolean shuttingDown;
    private static boolean recreating;
    private static boolean skipRms;
    /**
     * Guards the check-and-set of processing, loginPhase and rmsState so two threads cannot both
     * start a pass or a load.
     */
    private static Object stateLock;
    public static boolean loaded;
    private static boolean repaintPending;
    private static boolean exiting;
    
    static {
        PlatformSupport.loginPhase = 0;
        PlatformSupport.rmsState = 0;
        PlatformSupport.stateLock = new Object();
        PlatformSupport.lock = new Object();
    }

    /**
     * All session timers share job type 43; the Integer taskId selects the branch in onTimerFired.
     * Delay is in milliseconds.
     */
    private static ScheduledJob scheduleAction(int taskId, int delay) {
        return EventDispatcher.scheduleJob(43, delay, new Integer(taskId));
    }

    public static ScheduledJob scheduleRepeatingAction(int taskId, long delay, long period) {
        return EventDispatcher.createJob(43, null, delay, period, new Integer(taskId));
    }

    private static void setState(final int newState) {
        state = newState;
    }
    
    /**
     * The event codes checked before the switch act in any state. Only the remaining codes depend
     * on the current state.
     */
    public static void handleEvent(int event) {
        if(state == 5) {
            return;
        }

        int currentState = state;
        try {
            if(event == 7) {
                cancelDialog();
                if(state != 0) {
                    stopSession(false);
                    if(!DalsaTix.isSupported()) {
                        SyncManager.setStatus(0, null);
                    } else if(!SyncManager.hasStatusError()) {
                        SyncManager.setStatus(1, null);
                        // Index 0 means no retry cycle is running, so only the status dialog is
                        // shown. Indices 1 and 2 wait 30 and 120 s and return before the dialog.
                        // Index 3 or more ends the cycle with status 7.
                        if(retryIndex != 0 && retryIndex < 3) {
                            restartTimer(retryDelays[retryIndex]);
                            ++retryIndex;
                            return;
                        } else if(retryIndex >= 3) {
                            retryIndex = 0;
                            SyncManager.setStatus(7, null);
                        }
                    }
                    SyncManager.showStatusDialog(false, null);
                }
                return;
            }
            
            // Past index 2 no restart is armed, but the index keeps growing until event 7 or event
            // 3 resets it.
            if(event == 11) {
                if(state != 0) {
                    stopSession(false);
                    if(retryIndex < 3) {
                        restartTimer(retryDelays[retryIndex]);
                    }
                    ++retryIndex;
                }
                return;
            }

            // Unlike event 10, this restarts even from state 0. Restarts take 2 seconds when more
            // than one server is known, otherwise 10.
            if(event == 12) {
                stopSession(false);
                restartTimer((SyncManager.serverCount > 1)? fastDelay : slowDelay);
                return;
            }

            if(event == 10) {
                if(state != 0) {
                    stopSession(false);
                    restartTimer((SyncManager.serverCount > 1)? fastDelay : slowDelay);
                }
                return;
            }

            // A pause before the first pass of tryStartLogin leaves that pass to run at sign-in.
            if(event == 8) {
                // Phase 2 makes later tryStartLogin calls return at once and makes setCredentials
                // take its scheduleRetry path instead.
                if(profileSent) {
                    loginPhase = 2;
                }
                stopSession(false);
                return;
            }
            
            if(event == 13) {
                cancelDialog();
                if(state != 0) {
                    // When blocked or offline the session stops without a restart, because the
                    // no-login mode below is not allowed.
                    if(isBlocked || isOffline) {
                        SyncManager.setStatus(1, null);
                        SyncManager.showStatusDialog(false, null);
                        stopSession(false);
                        return;
                    }
                    
                    // Persisting bit flag 9/0 makes the next event 0 compute loginRequired as
                    // false again, and the restart follows after 2 s.
                    loginRequired = false;
                    SyncManager.secureMode = true;
                    SaveStore.setBitFlag((short)9, (byte)0, true);
                    stopSession(false);
                    restartTimer(fastDelay);
                    return;
                }
            } else if(event == -1) {
                cancelDialog();
                if(wakeTimer != null) {
                    wakeTimer.cancel();
                    wakeTimer = null;
                }
                
                setState(-1);
                AccountStore.shutdown();
                AccountStore.wipe();
                AccountStore.isAvailable();
                AlertBox.createAlertOriented(Messages.getMessage(4503), Messages.getMessage(4501), -1, -1, new DeferredAction(9, null), 3, 57);
                return;
            }

            switch(state) {
            case -1:
            case 0:
                // && binds tighter than ||, so this accepts event 0, or event 14 only while
                // pendingResume is set.
                if(event == 0 || event == 14 && pendingResume) {
                    if(event == 14 && pendingResume) {
                        pendingResume = false;
                    }

                    if(pendingTimer != null) {
                        pendingTimer.cancel();
                        pendingTimer = null;
                    }

                    if(wakeTimer != null) {
                        wakeTimer.cancel();
                        wakeTimer = null;
                    }

                    SyncManager.dismissDialog();
                    // The wake timeout is 90 s without a session key and 45 s with one; its
                    // payload 6 sets status 5 and raises event 7.
                    wakeTimer = scheduleAction(6, (SyncManager.sessionKey == null)? 90000 : 45000);
                    int windowIconId = -1;
                    if(SyncManager.sessionKey == null) {
                        cancelDialog();
                        windowIconId = 3025;
                        dialog = AlertBox.createAlertFromResources(2125, windowIconId, 1036, -1, new DeferredAction(29, null), 0, -1);
                    }

                    // A disabled service never requires login. Offline or blocked always requires
                    // it. Otherwise the stored bit flag 9/0 decides.
                    if(!isDisabled) {
                        if(!isOffline && !isBlocked) {
                            loginRequired = !SaveStore.getBitFlag((short)9, (byte)0);
                        } else {
                            loginRequired = true;
                        }
                    } else {
                        loginRequired = false;
                    }

                    if(!loginRequired) {
                        SyncManager.secureMode = true;
                    }
                    // The sign-in result is handed to SyncManager.handleRoute; state 1 then waits
                    // for event 1, 5, 9 or 17.
                    registerListener();
                    setState(1);
                }
                break;
            case 1:
                if(event == 1) {
                    cancelDialog();
                    if(wakeTimer != null) {
                        wakeTimer.cancel();
                        wakeTimer = null;
                    }

                    if(retryTimer != null) {
                        retryTimer.cancel();
                        retryTimer = null;
                    }

                    // 22500 ms gives login 22.5 s before payload 7 raises event 13.
                    if(loginRequired) {
                        retryTimer = scheduleAction(7, 22500);
                    }

                    // With no session key, job 20 runs and state 2 waits for event 2. With a key,
                    // the profile counts as loaded and state 2 is skipped.
                    if(SyncManager.sessionKey == null) {
                        EventDispatcher.scheduleJob(20, 10L, null);
                        setState(2);
                    } else {
                        SyncManager.markProfileLoaded();
                        setState(3);
                    }
                } else if(event == 5 || event == 17) {
                    cancelDialog();
                    if(wakeTimer != null) {
                        wakeTimer.cancel();
                        wakeTimer = null;
                    }

                    setState(-1);
                    String msg = null;
                    if(event == 17) {
                        msg = Messages.getMessage(4504);
                    } else {
                        msg = Messages.getMessage(4501);
                    }

                    AlertBox.createAlertOriented(Messages.getMessage(4503), msg, -1, -1, new DeferredAction(9, null), 3, 57);
                } else if(event == 9) {
                    stopSession(false);
                    SyncManager.setStatus(4, null);
                    SyncManager.showStatusDialog(false, null);
                }

                break;
            case 2:
                if(event == 2) {
                    // The Boolean tells job 22 whether login was skipped. The name saved under key
                    // 3 is what loadRmsSettings reads back and compares.
                    EventDispatcher.scheduleJob(22, 10L, new Boolean(!loginRequired));
                    SaveStore.setString((short)3, SyncManager.userName);
                    setState(3);
                }
                break;
            case 3:
                // Entering the active state resets the retry cycle and arms the 10 minute idle
                // check.
                if(event == 3) {
                    if(retryTimer != null) {
                        retryTimer.cancel();
                        retryTimer = null;
                    }

                    retryIndex = 0;
                    setState(4);
                    sessionActive = true;
                    lastActivityTime = System.currentTimeMillis();
                    if(sleepTimer != null) {
                        sleepTimer.cancel();
                    }
                    sleepTimer = null;
                    sleepTimer = scheduleAction(1, 600000);
                    EventDispatcher.scheduleJob(16, 200L, null);
                    return;
                } else if(event == 4) {
                    registerListener();
                    setState(1);
                    return;
                } else if(event == 6) {
                    stopSession(false);
                    return;
                }
                break;
            case 4:
                if(event == 14) {
                    lastActivityTime = System.currentTimeMillis();
                } else if(event == 15) {
                    // Entering sleep: 2990000 ms is about 50 minutes before the inactivity warning
                    // when login is required, and 1495000 ms is about 25 minutes otherwise.
                    SyncManager.sendPair("enter_sleep_state", "true");
                    setState(6);
                    if(sleepTimer != null) {
                        sleepTimer.cancel();
                    }

                    sleepTimer = null;
                    sleepTimer = scheduleAction(4, (loginRequired? 2990000 : 1495000));
                    if(heartbeatTimer != null) {
                        heartbeatTimer.cancel();
                    }

                    heartbeatTimer = null;
                    // In sleep, a payload 5 request is sent every 600 s until the state is left.
                    heartbeatTimer = scheduleRepeatingAction(5, 600000L, 600000L);
                }
                break;
            case 6:
                if(event == 14) {
                    // Waking tells the server, cancels both sleep timers and restarts the 10
                    // minute idle check in state 4.
                    SyncManager.sendPair("enter_sleep_state", "false");
                    
                    if(sleepTimer != null) {
                        sleepTimer.cancel();
                    }
                    sleepTimer = null;
                    
                    if(heartbeatTimer != null) {
                        heartbeatTimer.cancel();
                    }
                    heartbeatTimer = null;
                    lastActivityTime = System.currentTimeMillis();
                    setState(4);
                    sleepTimer = scheduleAction(1, 600000);
                    return;
                } else if(event == 16) {
                    // pendingResume lets a later event 14 in state 0 start over; the service flag
                    // is turned off before the session stops.
                    pendingResume = true;
                    setServiceFlag(false);
                    stopSession(false);
                    return;
                }
            default:
                break;
            }
        } finally {
            // Runs even on the early returns, so every transition made here is reported. Teardown
            // done later by onSessionClosed reports its own.
            AlertManager.onModeChanged(currentState, state);
        }
    }
    
    private static void cancelDialog() {
        if(dialog != null) {
            dialog.close(false);
            dialog = null;
        }
    }
    
    /**
     * Skipped while waiting for sign-in (1) or finishing the profile (3). Job 23 runs after 1 s
     * when flagWait is set, otherwise after 100 ms.
     */
    public static void scheduleRetry(boolean flagWait) {
        if(state != 1 && state != 3) {
            long delay = flagWait? 1000L : 100L;
            EventDispatcher.scheduleJob(23, delay, null);
        }
    }
    
    public static void processPending() {
        // Waits up to 20 × 500 ms = 10 s while exiting is set; tryResume sets it and
        // onSessionClosed clears it.
        for(int i = 0; exiting && i < 20; ++i) {
            StringUtils.sleep(500L);
        }

        synchronized(lock) {
            handleEvent(0);
        }
    }
    
    public static void stopSession(final boolean suspend) {
        // States 4 and 6 first turn the service flag off, which blocks for 1 s, then fall through
        // to the common cleanup.
        switch(state) {
        case 4:
        case 6:
            setServiceFlag(false);
        default:
            cancelDialog();
            // pendingTimer is not cancelled here, so a restartTimer call made right after
            // stopSession keeps its restart.
            if(heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }

            if(wakeTimer != null) {
                wakeTimer.cancel();
                wakeTimer = null;
            }

            if(retryTimer != null) { 
                retryTimer.cancel();
                retryTimer = null;
            }

            if(sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer = null;
            }

            // Teardown runs 100 ms later as job 24; state keeps its old value until then.
            EventDispatcher.scheduleJob(24, 100L, new Boolean(suspend));
        }
    }
    
    public static void onSessionClosed(Object obj) {
        // A null payload would throw NullPointerException on unboxing.
        boolean suspend = (Boolean)obj;
        synchronized(lock) {
            int oldState = state;
            setState(0);
            Account[] accounts = Account.getAll();
            // Every account is set to status 3 before SyncManager.handleAction(0) runs.
            for(int i = 0; i < accounts.length; ++i) {
                accounts[i].setStatus(3);
            }

            SyncManager.handleAction(0);
            AlertManager.onModeChanged(oldState, 0);
            SyncManager.releaseSessions();
        }

        if(suspend) {
            DalsaTix.suspendDisplay();
        }

        // Clearing exiting lets a waiting processPending go on with event 0.
        exiting = false;
    }
    private static void registerListener() {
        // Each call registers a new one-shot fetch; its result goes to SyncManager.handleRoute.
        SignInJob.fetchOnce(new Listener() {
            public void onEvent(SignInResult signInResult) {
                SyncManager.handleRoute(signInResult);
            }
        });
    }

    
    public static boolean isActive() {
        return isActiveState(state);
    }
    
    /**
     * States 4 and 6. isConnectedState gives the same answer.
     */
    public static boolean isActiveState(final int n) {
        return n == 4 || n == 6;
    }
    
    public static boolean isStopped() {
        return state == 5;
    }
    
    public static boolean isWaiting() {
        return isWaitingState(state);
    }
    
    public static boolean isWaitingState(final int n) {
        return n == 1;
    }
    
    public static boolean isConnected() {
        return isConnectedState(state);
    }
    
    public static boolean isConnectedState(final int n) {
        return isActiveState(n);
    }
    
    public static boolean isConnecting() {
        return isConnectingState(state);
    }
    
    public static boolean isConnectingState(final int n) {
        return n == 1 || n == 2 || n == 3;
    }
    
    /**
     * True only for -1, not for state 0.
     */
    public static boolean isIdle() {
        return state == -1;
    }
    
    /**
     * True for -1, 0, 5 and any value outside 1 to 4 and 6.
     */
    public static boolean isInactiveState(final int n) {
        return !isConnectingState(n) && !isActiveState(n);
    }
    
    /**
     * Stops the session and starts it again after 2 or 10 seconds, from any state.
     */
    public static void reconnect() {
        handleEvent(12);
    }

    /**
     * Seconds become milliseconds, so fastDelay 2 gives 2000 ms and slowDelay 10 gives 10000 ms.
     */
    private static void restartTimer(final int seconds) {
        if(pendingTimer != null) {
            pendingTimer.cancel();
            pendingTimer = null;
        }

        pendingTimer = EventDispatcher.scheduleJob(43, seconds * 1000, new Integer(0));
    }
    private static void setServiceFlag(final boolean enabled) {
        // Blocks the calling thread for 1 s after sending the pair.
        SyncManager.sendPair("eqo_service", enabled ? "true" : "false");
        StringUtils.sleep(1000L);
    }

    /**
     * Runs in passes. Each pass returns at the first unmet step, and a later call from
     * setCredentials, loadRmsSettings or elsewhere picks up from there.
     */
    public static void tryStartLogin() {
        synchronized(stateLock) {
            // processing stays true for the whole pass, so the nested call in loadRmsSettings'
            // finally returns here at once.
            if(processing || loginPhase == 2 || shuttingDown) {
                return;
            }
            processing = true;
            loginPhase = 1;
        }
        
        try {
            if(!checkError()) {
                return;
            }

             // When scanRecordStores fails while hasDalsatixStores reports stores, a warning is
             // shown. Setting recreating stretches shutdown's RMS wait to 60 s.
             if(!SaveStore.scanRecordStores() && SaveStore.hasDalsatixStores()) {
                AlertManager.showStoreWarning();
                if(rmsState == 0) {
                    EventDispatcher.scheduleJob(37, 100L, null);
                }

                recreating = true;
                loaded = true;
                return;
            }

            // First run without stores. skipRms stops loadRmsSettings from overwriting the name or
            // password from storage.
            if(!SaveStore.scanRecordStores() && !credentialsChecked) {
                loaded = true;
                credentialsChecked = true;
                ready = true;
                needsRecovery = true;
                skipRms = true;
                AlertManager.showDisclaimer();
                if(rmsState == 0) {
                    EventDispatcher.scheduleJob(37, 100L, null);
                }

                return;
            }

            // Loads RMS on this thread; an open failure leaves errorMessage, and checkError then
            // shows it.
            if(rmsState == 0) {
                loadRmsSettings();
                if(!checkError()) {
                    return;
                }
            }

            if(!credentialsChecked && (StringUtils.isEmpty(SyncManager.userName) || StringUtils.isEmpty(SyncManager.userPassword))) {
                // rmsState is already past 0 here, so this call normally returns at once.
                loadRmsSettings();
                credentialsChecked = true;
                ready = true;
                needsRecovery = true;
                loaded = true;
                AlertManager.showDisclaimer();
                return;
            }

            // While ready stays set, every pass stops here. Once it is cleared, the next pass
            // resumes the service and waits for setCredentials to clear awaitingRecovery.
            if(needsRecovery) {
                if(ready) {
                    return;
                }
                needsRecovery = false;
                awaitingRecovery = true;
                ServiceControl.resume();
                return;
            }

            // Requires finished RMS loading and no recovery in progress.
            if(awaitingRecovery || rmsState != 2) {
                return;
            }

            if(StringUtils.isEmpty(SyncManager.userName) || StringUtils.isEmpty(SyncManager.userPassword)) {
                errorMessage = "Unexpected state: username or password is not assigned";
                checkError();
                return;
            }

            // The first full pass opens the home screen, starts sync and jobs 34 and 35. Bit flag
            // 9/1 ends login there; otherwise a repaint follows and releaseRepaint continues from
            // it.
            setState(0);
            if(!profileSent) {
                App.getInstance().setTopElement(HomeScreen.getInstance());
                profileSent = true;
                SyncManager.startSync();
                EventDispatcher.scheduleBatch(new int[] {34, 35}, 1L, new Object[2]);
                isOffline = SaveStore.getBitFlag((short)9, (byte)4);
                if(SaveStore.getBitFlag((short)9, (byte)1)) {
                    loginPhase = 2;
                    return;
                }

                repaintPending = true;
                ((Canvas)App.getLock()).repaint();
            } else {
                // Later passes go straight to connecting through event 0.
                loginPhase = 2;
                handleEvent(0);
            }
        } finally {
            // Cleared on every return path so the next call can run.
            processing = false;
        }
    }

    public static void releaseRepaint() {
        // One-shot: only the first call after a pending repaint schedules job 36.
        if(repaintPending) {
            repaintPending = false;
            EventDispatcher.scheduleJob(36, 300L, null);
        }
    }

    public static void shutdown() {
        // Job 38 is armed for 20 s and cancelled only after every step below has finished.
        final ScheduledJob exitTimer = EventDispatcher.scheduleJob(38, 20000L, null);
        SyncManager.stopMidi();
        // An active session gets job 21, state 0 and a 2 s pause before resources are released.
        if(isActive()) {
            EventDispatcher.scheduleJob(21, 10L, null);
            setState(0);
            DalsaTix.isSupportedFeature(3);
            StringUtils.sleep(2000L);
        }

        EventDispatcher.setEnabled(false);
        SyncManager.releaseResources();
        long timeout = 15000L;
        if(recreating) {
            timeout = 60000L;
        }

        // Blocks further tryStartLogin passes while waiting.
        shuttingDown = true;
        long startTime = System.currentTimeMillis();

        // Polls every 500 ms until RMS loading finishes, for at most 15 s, or 60 s while
        // recreating.
        while(rmsState != 2 && System.currentTimeMillis() - startTime < timeout) {
            StringUtils.sleep(500L);
        }

        DalsaTix.reset();
        AccountStore.shutdown();
        // State 5 is final; handleEvent ignores everything after this.
        setState(5);
        exitTimer.cancel();
        DalsaTix.requestExit();
    }
    

    private static boolean checkError() {
        // Shows the error only during a running phase 1 pass; phase 2 then keeps the same message
        // from being shown twice.
        if(errorMessage != null && processing && loginPhase == 1) {
            FormDialogs.showMessageForm(new int[] { -1, 1000 }, "Error", errorMessage, 31, new Object[] { null });
            loginPhase = 2;
            return false;
        }
        return true;
    }
    
    public static void tryResume() {
        // Acts only after login has finished without an error.
        if(loginPhase == 2 && errorMessage == null) {
            // Motorola-family devices stop an active session and set exiting, so processPending
            // holds its event 0 until onSessionClosed clears it.
            if(isActive() && DeviceProfile.isMotorolaFamily()) {
                stopSession(false);
                exiting = true;
                scheduleRetry(true);
            } else if(DeviceProfile.isTouchPlatform() && sessionActive) {
                App.getInstance().setTopElement(HomeScreen.getInstance());
                scheduleRetry(true);
            }
            return;
        }
    }
    
    /**
     * An empty username keeps the previous value. The password is always overwritten, even with null
     * or empty.
     */
    public static void setCredentials(String username, final String password) {
        // Clearing awaitingRecovery lets tryStartLogin get past its recovery check.
        awaitingRecovery = false;
        if(!StringUtils.isEmpty(username)) {
            SyncManager.userName = username;
        }
        SyncManager.userPassword = password;

        // After login has finished, only the home screen and job 23 are needed instead of another
        // login pass.
        if(loginPhase == 2) {
            App.getInstance().setTopElement(HomeScreen.getInstance());
            profileSent = true;
            scheduleRetry(false);
        } else {
            tryStartLogin();
        }
    }
    
    public static void loadRmsSettings() {
        synchronized(stateLock) {
            // One-shot: only the caller that moves rmsState from 0 to 1 loads.
            if(rmsState != 0) {
                return;
            }
            rmsState = 1;
        }
        
        try {
            if(!SaveStore.isOpen()) {
                if(!SaveStore.openStore()) {
                    errorMessage = "Cannot open RMS store.";
                    return;
                }
                // A non-zero format revision also opens the phone book store.
                if(SaveStore.formatRevision != 0) {
                    PhoneBookStore.open();
                }
            }

            final String storeName = StringUtils.normalize(SaveStore.getString((short)3));
            // Names are compared case-insensitively. Stored "Ann" with current "ann" keeps the
            // store, while "Bob" resets it and reopens it empty.
            if(!skipRms && !StringUtils.isEmpty(storeName)) {
                if(StringUtils.isEmpty(SyncManager.userName)) {
                    SyncManager.userName = storeName;
                } else if(!storeName.toLowerCase().equals(SyncManager.userName.toLowerCase())) {
                    SaveStore.closeStore();
                    SaveStore.resetStore();
                    if(!SaveStore.openStore()) {
                        errorMessage = "Cannot open RMS store while recreating.";
                        return;
                    }
                }
            }

            if(!skipRms) {
                SyncManager.userPassword = SaveStore.getString((short)4);
            }

            SyncManager.userDisplayName = SaveStore.getString((short)5);
            SyncManager.userFirstName = SaveStore.getString((short)6);
            SyncManager.userLastName = SaveStore.getString((short)7);
            SyncManager.userTagline = SaveStore.getString((short)17);
            SyncManager.userLocation = SaveStore.getString((short)18);
        } finally {
            // Always marks loading finished and runs another login pass, even when the store
            // failed to open.
            rmsState = 2;
            recreating = false;
            tryStartLogin();
        }
    }
    
    public static void onTimerFired(final ScheduledJob scheduledJob) {
        // Payload 3 has no branch and does nothing.
        switch((Integer)scheduledJob.getPayload()) {
        case 0:
            handleEvent(0);
            break;
        case 1:
            // Example: activity 4 minutes ago gives 240000 ms idle, so the check is rescheduled in
            // 360000 ms. Idle times under 1 s count as 1 s, giving 599000 ms.
            final long idleTime = System.currentTimeMillis() - lastActivityTime;
            if(idleTime >= 600000L) {
                handleEvent(15);
            } else {
                sleepTimer = EventDispatcher.scheduleJob(43, 600000L - (idleTime > 1000L? idleTime : 1000L), new Integer(1));
            }
            break;
        case 2:
            handleEvent(16);
            break;
        case 4:
            // After the warning, 20 s later payload 2 raises event 16, which stops the session
            // unless event 14 wakes it first.
            AlertManager.showInactivityWarning();
            sleepTimer = EventDispatcher.scheduleJob(43, 20000L, new Integer(2));
            break;
        case 5:
            SyncManager.sendSignedRequest((byte)1, (byte)4, 0);
            break;
        case 6:
            // Wake timeout: status 5, then event 7 runs its retry handling.
            SyncManager.setStatus(5, null);
            handleEvent(7);
            break;
        case 7:
            // Event 13 only follows if login is still required when the 22.5 s retry timer fires.
            if(loginRequired) {
                handleEvent(13);
                break;
            }
            break;
        }
    }
}
