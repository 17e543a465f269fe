/*
 * Keeps the client's whole session with the sync service in static state. startSync and
 * initSession restore stored settings, build the server list and pick a starting server.
 * handleRoute turns a sign-in result into either a socket or a polling transport, and every
 * outgoing request is encoded by RecordEncoder and passed through transmitPacket. Server messages
 * come in through the handlers that take a message type; each ignores every type but 7 and updates
 * the shared contact, account, conversation and profile state. Phone numbers are matched in
 * numbered batches, and the replies are gathered by queueBatch and flushBatch. The class also
 * makes the sign-up HTTP requests and keeps a status code for their errors, plays MIDI sounds and
 * holds a small callback registry.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

// ============================================================================
// SyncManager - Central manager for sync operations, session management,
// contact handling, connection state, and UI coordination.
// ============================================================================
public class SyncManager {

    // ========================================================================
    // Constants
    // ========================================================================
    private static final int MAX_ACCOUNT_COUNT = 20;

    // ========================================================================
    // Static Fields - Contact/account data
    // ========================================================================
    // List items keyed by their key string
    //
    public static Hashtable contactsByKey = new Hashtable();

    public static Object stateLock = new Object();

    // Contacts keyed by name
    //
    public static Hashtable contactsById = new Hashtable(100);

    // Contacts removed offline, kept until the server has been told
    //
    public static Hashtable removedContacts = new Hashtable();

    // Country list from the server, split by its enabled column
    //
    public static Vector listedCountries;

    // Complement of listedCountries
    //
    public static Vector unlistedCountries;

    // City list from the server
    //
    public static Vector cityCodes;

    /**
     * Names from the city list, held at the same positions as their codes in cityCodes.
     */
    public static Vector cityNames;

    /**
     * Starts with SlotHandler.INSTANCE, which the static initializer adds when the class loads.
     */
    public static Vector listeners = new Vector();

    // Registered callbacks: {handler, args} pairs
    //
    private static Vector pendingCallbacks = new Vector();

    // UI status
    //
    public static boolean showRetry;

    // Guard: tryFinishInit runs only after both fields are true
    //
    private static boolean contactsLoaded;

    private static boolean profileLoaded;

    /**
     * Set once tryFinishInit has sent the verifying auth. handleAction(0) clears it together with
     * profileLoaded, so the auth can be sent again after the next profile load while
     * contactsLoaded stays true.
     */
    private static boolean syncFinished;

    // Socket transport
    //
    public static SocketClient session = null;

    // Polling transport
    //
    public static SyncClient activeTask = null;

    public static String lastMessage;

    /**
     * Replaced by the server's get_tcp_ka_timeout_result value in handleProfileUpdate.
     */
    public static int keepAliveTimeout = 5;

    /**
     * The server index first chosen by initSession. handleRoute compares the rotated index with it
     * to tell when the rotation has come back to where it started.
     */
    private static int startIndex;

    /**
     * Passed unchanged to each new SocketClient created by handleRoute.
     */
    private static boolean useFirstRun = true;

    // ========================================================================
    // Static Fields - Sync state
    // ========================================================================
    public static Object contactsLock = new Object();

    public static Object pendingLock = new Object();

    /**
     * Held by handleRoute while the old transports are released and the new one is created.
     */
    public static Object taskLock = new Object();

    /**
     * Prefix and suffix of each server host name; initSession puts the server index between them.
     * A null value turns into the text null inside the host name, so both must be set before
     * initSession runs.
     */
    public static String dnsPrefix = null;

    public static String dnsSuffix = null;

    /**
     * Number of servers in the list. initSession replaces it with the stored count, and
     * handleAccountSetup sets it to the count the server sends.
     */
    public static int serverCount = 1;

    /**
     * Sent as ISO-8859-1 bytes by sendAuth.
     */
    public static String clientVersion = "0.0.0";

    /**
     * Set in handleAccountSetup, either from stored flag 9/6 or by comparing the stored service
     * name with the new one. When it is true, the update notice is not shown.
     */
    public static boolean sameUser = false;

    /**
     * Key record loaded by startSync or received in handleSessionKey, and passed to almost every
     * RecordEncoder call. handleSessionKey sets it to null on an own-key message, and
     * showStatusDialog picks its buttons by whether it is null.
     */
    public static byte[] sessionKey;

    /**
     * Taken from the routing result in handleRoute once sign-in succeeds.
     */
    public static byte[] authKey = null; // auth key for requests

    public static String serverToken = null; // server-assigned token for current session

    // ========================================================================
    // Static Fields - Call screen
    // ========================================================================
    public static boolean awaitingCall = false;
    // The timeout (event 6) of the call that is awaited; cancelled when its answer or the next call comes.
    private static ScheduledJob callTimeout;

    /**
     * When true, call-end notifications in handleNotification attach deferred action 33 to their
     * alert.
     */
    public static boolean callScreenOn = false;

    /**
     * Raised by loadContactsCache and handleItem to the highest sortOrder seen, then sent by
     * handleAction(4) together with the number of entries still wanted.
     */
    public static int maxContactId; // highest entry ID seen

    /**
     * Sent back as set_location when stored flag 11/2 marks a local edit; otherwise replaced by
     * the server's value.
     */
    public static String userLocation = "";

    public static Object balanceLock = new Object();

    // ========================================================================
    // Static Fields - User profile
    // ========================================================================
    public static String userTagline = "";

    public static Object cityLock = new Object();

    /**
     * The display, first and last names follow the same rule as userLocation in
     * handleProfileUpdate, each with its own store flag and slot.
     */
    public static String userDisplayName;

    public static String userFirstName;

    public static String userLastName;

    /**
     * The server's balance text with its last two characters removed.
     */
    public static String accountBalance = "";

    /**
     * Subtracted, together with two seconds of slack, from a contact's local level before that
     * level is compared with the server's maxLevel in handleContactSync.
     */
    public static int serverTimeOffset = 0;

    public static int nextSyncDelayMs = 0;

    /**
     * Stored in flag 10/1. When false, contacts are not marked online, and chooseTargetType offers
     * neither 1101 nor 1102.
     */
    public static boolean contactsEnabled = true;

    // Synced from server
    //
    public static boolean quietMode = false;

    /**
     * Country calling code, stored in slot 22. It is used to match numbers in findContactByNumber
     * and findContactByKey, and to decide the +1 stripping in sendTelCall.
     */
    public static int countryCode = 0;

    /**
     * Parsed from the server's NPA value and only stored.
     */
    private static int npaCode = 0;

    /**
     * Host names built once by initSession. Position 0 belongs to serverBaseIndex, position 1 to
     * the base plus one, and so on.
     */
    public static Vector serverHosts = new Vector();

    public static int currentServerIndex = 0; // index of current server being used

    /**
     * Index of the first server. currentServerIndex is meant to stay between this base and base +
     * serverCount - 1, so a list position is always the index minus the base.
     */
    public static int serverBaseIndex = 0;

    /**
     * Sent in sendCurrentRequest.
     */
    public static String userName;

    /**
     * Written to slot 4 by handleRoute after a successful sign-in.
     */
    public static String userPassword;

    // ========================================================================
    // Status code / message lookup
    // ========================================================================
    private static int statusMessageId;

    /**
     * -1 means no error. setStatus changes it and hasStatusError tests it.
     */
    private static int statusCode = -1;

    /**
     * Exception text, kept only for status 6.
     */
    private static String statusDetail;

    /**
     * The dialog opened by showStatusDialog; dismissDialog closes it and clears this field.
     */
    private static AlertBox retryDialog;

    /**
     * Set when a dial is put off to job 39. sendTelCall then skips restarting the alert timeout
     * once and clears the flag.
     */
    private static boolean callPending;

    /**
     * When true, requests carry authKey and are sent with isProxy set instead of isDirect. It
     * starts from device image support, and handleRoute forces it on when stored flag 9/7 is set
     * and no socket has been confirmed.
     */
    public static boolean secureMode = false;

    /**
     * A single deferred-action slot: a new runWhenConnected call replaces any earlier action that
     * has not run yet.
     */
    private static Runnable onConnectRunnable;

    /**
     * The account the deferred action waits for. When it is null, the action runs as soon as
     * handleAction(4) comes.
     */
    private static Account connectingTarget;

    /**
     * Direction of the last sendObjects call made with direction 1 or 5. It is applied as the type
     * of the contacts named in a type 26 or 27 notification.
     */
    private static byte lastSyncType;

    /**
     * Set by type 26 or 27 notifications that carry names; cleared when a send with direction 1 or
     * 5 starts.
     */
    public static boolean resyncNeeded;

    private static boolean initialized;

    /**
     * Sub-lists of up to 36 phone numbers, built by sendVectorBatches.
     */
    private static Vector batchQueue;

    /**
     * Replies gathered by queueBatch as {items, statusCode} pairs until flushBatch finds that all
     * of them have arrived.
     */
    private static Vector pendingBatches;

    /**
     * True from the start of sendVectorBatches until flushBatch sees every reply or cancelBatch
     * runs. While it is true, another batch is refused.
     */
    private static boolean batchInProgress;

    /**
     * Guards batchInProgress and pendingBatches between the sending thread and the reply handlers.
     */
    private static Object batchLock = new Object();

    /**
     * Makes sure only one job 27 is scheduled to gather replies.
     */
    private static boolean batchTimerSet;

    /**
     * Counts flushBatch attempts. On the fifth attempt without every reply, syncIfConnected is
     * called.
     */
    private static int batchRetries;

    /**
     * Raw image bytes from a method-2 request that returned HTTP 200.
     */
    private static byte[] captchaImage = null;

    /**
     * Response code of the last HTTP request, as text.
     */
    public static String lastHttpCode;

    /**
     * Serialises playMidi and stopMidi around the shared player.
     */
    private static Object playerLock = new Object();

    private static Player midiPlayer = null;

    /**
     * Time of a play request that found the player already running. A new player is not made
     * within 200 ms of it.
     */
    private static Date lastPlayTime;

    /**
     * Time of the last forced garbage collection in maybeGc.
     */
    private static long lastGcTime;

    static {
        // Added when the class loads, before any other listener.
        listeners.addElement(SlotHandler.INSTANCE);
    }

    // ========================================================================
    // Methods
    // ========================================================================

    public static void runWhenConnected(Runnable runnable, Account target) {
        // Replaces any earlier deferred action. It runs later from handleAction(4) when target is
        // null, or from handleBeamAccept when that account is accepted.
        onConnectRunnable = runnable;
        connectingTarget = target;
        // With no connection and none under way, a reconnect is scheduled and no beam is sent now.
        if (!PlatformSupport.isConnected() && !PlatformSupport.isConnecting()) {
            PlatformSupport.scheduleRetry(true);
            return;
        }
        // An account that is not yet accepted (status 2) is beamed; sendBeam itself also skips
        // status 1.
        if (target != null) {
            if (target.getStatus() != 2) {
                sendBeam(target);
            }
        }
    }

    /**
     * Action 0 starts a new login round and lets tryFinishInit send the auth again; action 4 runs
     * once the connection is up.
     */
    public static void handleAction(int action) {
        if (action == 0) {
            profileLoaded = false;
            syncFinished = false;
        } else if (action == 4) {
            if (PlatformSupport.loginRequired) {
                // Once a socket connection has been reached, the store bits are updated and
                // isOffline (socket confirmed, bit 9/4) is set. This stops handleRoute from later forcing polling mode.
                SaveStore.setBitFlag((short) 9, (byte) 0, false);
                SaveStore.setBitFlag((short) 9, (byte) 4, true);
                PlatformSupport.isOffline = true;
            }

            // Slot 13 holds the highest contact level seen. A negative stored value counts as 0,
            // and sendStatus sends level 0 as mode 1.
            int lastSync = SaveStore.getInt((short) 13);
            if (lastSync < 0) lastSync = 0;
            sendStatus(false, lastSync);

            // Kind-1 items are deleted locally and on the server before new entries are asked for.
            syncOwnContacts();

            // Request entries up to 20 in total
            int remaining = MAX_ACCOUNT_COUNT - contactsByKey.size() + 1;
            // Asks for entries above maxContactId. Example: with 5 items held, the count sent is
            // 20 - 5 + 1 = 16.
            sendIntPair(maxContactId, remaining, true);

            // Runs on every connection, after the entry request has been sent.
            syncPendingBeams();

            // A deferred action is run here only when it was not waiting on a specific account.
            // Account-bound actions run from handleBeamAccept instead.
            if (onConnectRunnable != null && connectingTarget == null) {
                // The slot is cleared before run, so an action that calls runWhenConnected again
                // can store a new one.
                Runnable r = onConnectRunnable;
                onConnectRunnable = null;
                r.run();
            }
        }
    }

    /**
     * Goes through every account and hands those with status 2, or with the local flag, to
     * sendBeam, which then applies its own status checks.
     */
    public static void syncPendingBeams() {
        Account[] pending = Account.getAll();
        for (int i = 0; i < pending.length; i++) {
            if (pending[i].getStatus() == 2 ||
                pending[i].local) {
                sendBeam(pending[i]);
            }
        }
    }

    /**
     * Loads stored state at start: flags, the accounts of kinds 3 to 11 except 9 and 10, the key
     * record, the server version and the country code. initSession runs first so the server list
     * exists.
     */
    public static void startSync() {
        initSession();
        secureMode = DeviceProfile.supportsImages();

        contactsEnabled = SaveStore.getBitFlag((short) 10, (byte) 1);
        for (byte i = 3; i <= 11; i++) {
            if (i != 9 && i != 10) {
                AccountStore.loadAccounts(i);
            }
        }

        sessionKey = AccountStore.loadKeyRecord();

        // A stored version replaces the application's default only when it is not empty.
        String svcVer = SaveStore.getString((short) 15);
        if (!StringUtils.isEmpty(svcVer)) {
            DalsaTix.serverVersion = svcVer;
        }
        countryCode = SaveStore.getInt((short) 22);
    }

    // ============================================================
    // Session setup / teardown
    // ============================================================

    public static void initSession() {
        // This runs at most once per process. Later calls keep the first server list and the first
        // random start index.
        if (initialized) return;
        initialized = true;

        // The same test as in startSync, so secureMode is set even when initSession is the only
        // one to run.
        secureMode = DeviceProfile.supportsImages();

        // Restore server range from save store
        byte savedCount = 0;
        // With the store closed, the count stays 0 and the default serverCount is kept.
        if (SaveStore.isOpen()) {
            savedCount = SaveStore.getByte((short) 2);
        }
        // A byte of -128 read back from the store is treated as "no saved count", which leaves the
        // default serverCount of 1 in place.
        if (savedCount == -128) savedCount = 0; // treat -128 as 0
        if (savedCount >= 1) {
            serverCount = savedCount;
        }

        // Build server host list from prefix/suffix + index range
        for (int idx = serverBaseIndex; idx < serverCount + serverBaseIndex; idx++) {
            // Example: a prefix of s, a suffix of .x and index 3 give s3.x.
            String host = String.valueOf(dnsPrefix) + idx + dnsSuffix;
            // Strip leading zeros
            while (host.startsWith("0")) {
                host = host.substring(1, host.length());
            }
            serverHosts.addElement(host);
        }
        // The random pick is taken modulo serverCount, which is at least 1 here, and then shifted
        // by the base so it matches the index scheme used by handleRoute.
        // Math.abs(Integer.MIN_VALUE) stays negative, so on that single value the index can fall
        // below the base.
        currentServerIndex = Math.abs(new Random().nextInt()) % serverCount + serverBaseIndex;
        // Kept so handleRoute can tell when the rotation has come back to the first server tried.
        startIndex = currentServerIndex;
    }

    // ============================================================
    // Contact list management
    // ============================================================

    public static void loadContactsFromDb() {
        Vector loaded = null;
        // Holds the contact table while stored entries are sorted into it, using the same lock as
        // handleContactSync, getContactsByFlags and removeContact.
        synchronized (contactsById) {
            loaded = PhoneBookStore.loadAll();
            // With nothing stored, the sync level in slot 13 goes back to 0, so the next
            // sendStatus uses mode 1.
            if (loaded == null) {
                SaveStore.setInt((short) 13, 0);
            } else {
                if (loaded.size() > 0) {
                    SaveStore.setBitFlag((short) 11, (byte) 0, true);
                }

                // Single-pass: move removed entries to removedContacts, drop duplicates
                for (int i = 0; i < loaded.size(); ) {
                    PhoneContact candidate = (PhoneContact) loaded.elementAt(i);

                    if (contactsById.get(candidate.name) != null || removedContacts.get(candidate.name) != null) {
                        PhoneBookStore.deleteEntry(candidate);
                        loaded.removeElementAt(i);
                    } else if (candidate.getType() == 2) {
                        StringUtils.log(2, "EQOService.loadContactsFromDB: contact is removed offline, will send to server when connected: " + candidate);
                        removedContacts.put(candidate.name, candidate);
                        loaded.removeElementAt(i);
                    } else {
                        contactsById.put(candidate.name, candidate);
                        if (candidate.getType() != 0)
                            StringUtils.log(2, "EQOService.loadContactsFromDB: contact is update offline, will send to server when connected: " + candidate + ", action is " + EventDispatcher.getLabel(candidate.getType()));
                        i++;
                    }
                }
            }
        }

        // Only the entries left in loaded reach the panel.
        HomeScreen.getContactsPanel().loadContacts(loaded);
        DalsaTix.clearState();

        // Signal that contacts are ready, try to start sync
        markContactsLoaded();
    }

    /**
     * Reads kind-2 items into contactsByKey by their comment, raises maxContactId to the highest
     * sortOrder, then reloads the inbox.
     */
    public static void loadContactsCache() {
        Vector cached = AccountStore.loadItemsByKind(2);
        for (int i = 0; i < cached.size(); i++) {
            ListItem entry = (ListItem) cached.elementAt(i);
            maxContactId = Math.max(maxContactId, entry.sortOrder);
            contactsByKey.put(entry.comment, entry);
        }
        HomeScreen.getInboxPanel().reloadPages();
    }

    public static int getLocalSyncFlags() {
        // Adds up the bytes sent by the sign-in, socket and polling clients.
        return SignInClient.sentBytes + SocketClient.bytesSent + SyncClient.bytesSent;
    }

    public static int getRemoteSyncFlags() {
        // Adds up the bytes received by the same three clients.
        return SignInClient.receivedBytes + SocketClient.bytesReceived + SyncClient.bytesReceived;
    }

    public static void releaseResources() {
        // Closes both transports.
        releaseSessions();
    }

    // ============================================================
    // Sending requests over established connection
    // ============================================================

    public static void sendCurrentRequest() {
        byte[] buf = new byte[4096];
        // Encodes the user name with authKey, even outside secureMode, and sends it with neither
        // direct nor proxy set.
        int len = RecordEncoder.writeBlockSimple(buf, userName.getBytes(), authKey);
        transmitPacket(buf, len, false, false, false);
    }

    public static void sendSignedRequest(byte kind, byte mode, int value) {
        byte[] buffer = new byte[4096];

        // Kind, mode and value go into a status record. The auth key is added only in secureMode.
        int len = RecordEncoder.writeStatusRecord(buffer, sessionKey, mode, kind,
                secureMode ? authKey : null, value);

        // Exactly one of the two route flags is set, chosen by secureMode. Most senders below
        // repeat this pattern.
        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        transmitPacket(buffer, len, isDirect, isProxy, false);
    }

    public static void syncOwnContacts() {
        // Frees the store slot of every kind-1 item, then deletes their keys from contactsByKey
        // and on the server in one request.
        Vector items = AccountStore.loadItemsByKind(1);
        Vector keys = new Vector();
        for (int i = 0; i < items.size(); i++) {
            ListItem entry = (ListItem) items.elementAt(i);
            keys.addElement(entry.comment);
            SaveStore.removeSlot((short) entry.slotId);
        }
        // With no items, no request is sent.
        if (keys.size() > 0) {
            deleteEntries(keys);
        }
    }

    public static void sendRawPacket(byte type, int key, int len, byte[] data) {
        // Collects garbage first, then sends the data direct only while connected; when offline
        // the data is dropped.
        Runtime.getRuntime().gc();
        if (PlatformSupport.isConnected()) {
            transmitPacket(data, len, true, false, false);
        }
    }

    // ============================================================
    // Profile/account updates from server
    // ============================================================

    public static void handleProfileUpdate(byte msgType, int seq,
            String key, String value) {
        // Only message type 7 is handled. Every handler that takes a message type starts with this
        // check.
        if (!isSupportedType(msgType)) return;

        // Each profile key follows one rule: when its store flag marks a local edit, the local
        // value is sent to the server and the flag is cleared; otherwise the server value is kept
        // and stored.
        if (key.regionMatches(true, 0, "displayname", 0, key.length())) {
            if (SaveStore.getBitFlag((short) 10, (byte) 3)) {
                sendPair("set_displayname", userDisplayName);
                SaveStore.setBitFlag((short) 10, (byte) 3, false);
            } else {
                userDisplayName = value;
                SaveStore.setString((short) 5, userDisplayName);
            }
        } else if (key.regionMatches(true, 0, "firstname", 0, key.length())) {
            if (SaveStore.getBitFlag((short) 10, (byte) 4)) {
                sendPair("set_firstname", userFirstName);
                SaveStore.setBitFlag((short) 10, (byte) 4, false);
            } else {
                userFirstName = value;
                SaveStore.setString((short) 6, userFirstName);
            }
        } else if (key.regionMatches(true, 0, "lastname", 0, key.length())) {
            if (SaveStore.getBitFlag((short) 10, (byte) 5)) {
                sendPair("set_lastname", userLastName);
                SaveStore.setBitFlag((short) 10, (byte) 5, false);
            } else {
                userLastName = value;
                SaveStore.setString((short) 7, userLastName);
            }
        } else if (key.regionMatches(true, 0, "tagline", 0, key.length())) {
            if (SaveStore.getBitFlag((short) 11, (byte) 1)) {
                sendPair("set_tagline", userTagline);
                SaveStore.setBitFlag((short) 11, (byte) 1, false);
            } else {
                userTagline = value;
                SaveStore.setString((short) 17, userTagline);
            }
        } else if (key.regionMatches(true, 0, "location", 0, key.length())) {
            if (SaveStore.getBitFlag((short) 11, (byte) 2)) {
                sendPair("set_location", userLocation);
                SaveStore.setBitFlag((short) 11, (byte) 2, false);
            } else {
                userLocation = value;
                SaveStore.setString((short) 18, userLocation);
            }
        } else if (key.regionMatches(true, 0, "get_tcp_ka_timeout_result", 0, key.length())) {
            keepAliveTimeout = StringUtils.parseInt(value);
            if (keepAliveTimeout == Integer.MIN_VALUE) return;
        } else if (key.regionMatches(true, 0, "get_balance_result", 0, key.length())) {
            // Example: 1234 becomes 12. Values of two characters or fewer leave the old balance.
            if (value.length() > 2) {
                accountBalance = value.substring(0, value.length() - 2);
            }
        } else if (key.regionMatches(true, 0, "NPA", 0, key.length())) {
            npaCode = StringUtils.parseInt(value);
            if (npaCode == Integer.MIN_VALUE) return;
            refreshUi();
        } else if (key.regionMatches(true, 0, "CC", 0, key.length())) {
            countryCode = StringUtils.parseInt(value);
            if (countryCode == Integer.MIN_VALUE) return;
            // Stored in slot 22 so that startSync restores it.
            SaveStore.setInt((short) 22, countryCode);
            refreshUi();
        }
    }

    public static void refreshUi() {
    }

    // ============================================================
    // Incoming notifications
    // ============================================================

    public static void handleNotification(byte msgType, int seq, byte subtype,
            String msg, String extra) {
        if (!isSupportedType(msgType)) return;

        // Subtype 1 only raises event -1; none of the branches below handles it.
        if (subtype == 1) {
            PlatformSupport.handleEvent(-1);
        }

        if (subtype == 7) {
            PlatformSupport.handleEvent(6);
            // splitPair returns the text after the first colon, or the whole message when there is
            // no colon.
            AlertManager.showUpdateNotice(splitPair(msg)[1], null, true);
        } else if (subtype == 18) {
            // Without extra data, only the message is shown. Otherwise extra names the account to
            // mark signed out.
            if (extra == null || extra.length() == 0) {
                AlertBox.createSimpleAlert(null, msg, -1, -1, null, 2);
            } else {
                String[] parsed = MessageParser.splitTaggedString(extra);
                // Fields 1 and 2 of the tagged string together form the account address.
                Account target = Account.findByAddress(Account.concat(parsed[1], parsed[2]));
                if (target != null) {
                    target.setStatus(0);
                    AlertManager.showSignedOut(target);
                }
            }
        } else if (subtype == 17) {
            AlertBox.createSimpleAlert(null, msg, -1, -1, null, 2);
            String[] parsed = MessageParser.splitTaggedString(extra);
            String addr = Account.concat(parsed[1], parsed[2]);
            Account target = Account.findByAddress(addr);
            if (target != null) {
                target.setStatus(0);
                // Job 15 is scheduled only for a local account.
                if (target.local) {
                    EventDispatcher.scheduleJob(15, 100L, null);
                }
            }
        } else if (subtype == 13) {
            String[] parsed = null;
            Account target = null;
            if (extra != null && extra.length() != 0) {
                parsed = MessageParser.splitTaggedString(extra);
                String addr = Account.concat(parsed[1], parsed[2]);
                target = Account.findByAddress(addr);
                if (target != null) {
                    target.setStatus(0);
                }
            }
            if (parsed != null) {
                // Field 1 must be a number for Byte.parseByte. describeStatus turns it into a
                // label, and the formatted line is put before the message.
                byte statusType = Byte.parseByte(parsed[1]);
                String typeLabel = describeStatus(statusType);
                msg = Messages.formatMessage(3097, parsed[2], typeLabel) + msg;
            }
            AlertManager.showDetails(msg, target);
        } else if (subtype == 15) {
            if (extra != null && extra.length() != 0) {
                String[] parsed = MessageParser.splitTaggedString(extra);
                AlertManager.showUnknownBuddy(parsed[2], parsed[1]);
            }
        } else if (subtype == 14) {
            if (extra != null && extra.length() != 0) {
                // The conversation key is the text before the first colon. A message without a
                // colon, or for an unknown conversation, is dropped.
                int colon = extra.indexOf(":");
                if (colon != -1) {
                    String addr = extra.substring(0, colon);
                    Conversation thread = Conversation.findByKey(addr);
                    if (thread == null) return;
                    thread.addTextMessage(msg);
                }
            }
        } else if (subtype == 19) {
            if (extra != null && extra.length() != 0) {
                // Here extra is the conversation key itself.
                Conversation thread = Conversation.findByKey(extra);
                if (thread != null) {
                    thread.close();
                }
            }
            AlertBox.createSimpleAlert(null, msg, -1, -1, null, 2);
        } else if (subtype == 21 || subtype == 23 || subtype == 24) {
            AlertManager.dismissAlert();
            if (msg != null) {
                // Clearing awaitingCall makes a later sendTelCall return false without dialling.
                awaitingCall = false;
                DeferredAction callAction = null;
                if (callScreenOn) {
                    callAction = new DeferredAction(33, null);
                }
                AlertBox.createSimpleAlert(Messages.getMessage(4312), msg, -1, -1, callAction, 2);
            }
        } else if (subtype == 26 || subtype == 27) {
            if (extra != null && extra.length() > 0) {
                // Names separated by '>'
                resyncNeeded = true;
                AlertManager.dismissPending();
                // extra starts with one character to skip, and each name ends in '>' followed by
                // one more character; start jumps two places past each '>'. Example: <123><456>
                // yields 123 and 456.
                int end = extra.indexOf(62);
                int start = 1;
                while (end > 0) {
                    String number = extra.substring(start, end);
                    PhoneContact c = (PhoneContact) contactsById.get(number);
                    if (c != null) {
                        c.setType(lastSyncType);
                        // The level is the current time in whole seconds, so handleContactSync can
                        // tell that the local change is newer.
                        c.setLevel((int) (System.currentTimeMillis() / 1000L));
                        PhoneBookStore.saveEntry(c);
                    }
                    start = end + 2;
                    end = extra.indexOf(62, start);
                }
            } else if (subtype == 26) {
                // Subtype 26 without names offers an import when there are no contacts. Otherwise
                // it sends every member contact (mask 1) with direction 1.
                if (contactsById.size() == 0) {
                    AlertManager.maybeOfferImport();
                } else {
                    AlertBox progress = AlertBox.createAlertFromResources(4505, -1, -1, -1, null, 3, contactsById.size());
                    sendObjects(getContactsByFlags(1), (byte) 1);
                    progress.close(false);
                }
            }
        }
    }

    public static void handleAccountSetup(byte msgType, int seq, byte newServerCount, boolean gridUpdate,
            byte newIndex, String service, String version,
            boolean syncEnabled, boolean quiet) {
        if (!isSupportedType(msgType)) return;

        // A given server version replaces the current one and is stored in slot 15.
        if (!StringUtils.isEmpty(version)) {
            DalsaTix.serverVersion = version;
            SaveStore.setString((short) 15, DalsaTix.serverVersion);
        }

        // The server count is both stored and applied now, but the server list is not rebuilt
        // here.
        SaveStore.setByte((short) 2, newServerCount);
        // Both the sync flag and quiet mode come from the server; only the sync flag is stored.
        contactsEnabled = syncEnabled;
        SaveStore.setBitFlag((short) 10, (byte) 1, contactsEnabled);
        quietMode = quiet;
        serverCount = newServerCount;

        // Without a grid update, only the server index changes and state 4 is set.
        if (!gridUpdate) {
            currentServerIndex = newIndex;
            PlatformSupport.handleEvent(4);
        } else {
            // Slot 8 holds the previous service name. A new name in the message decides sameUser;
            // without one, stored flag 9/6 does.
            String prevService = SaveStore.getString((short) 8);
            sameUser = SaveStore.getBitFlag((short) 9, (byte) 6);
            // splitPair turns name:version into its two parts. Without a colon, only the version
            // part is set.
            String[] parts = splitPair(service);
            String newService = parts[0];
            String newVersion = parts[1];

            if (newService != null) {
                sameUser = prevService.compareTo(newService) == 0;
            }
            // The update notice is shown only when there is a version and the user differs.
            // Otherwise the current screen gets its registered commands, or the home screen is
            // shown.
            if (newVersion != null && newVersion.length() > 0 && !sameUser) {
                AlertManager.showUpdateNotice(newVersion, newService, false);
            } else {
                Object alertHandler = DalsaTix.getCurrentScreen();
                if (!hasCallback(alertHandler)) {
                    App.getInstance().setTopElement(HomeScreen.getInstance());
                } else {
                    DalsaTix.addCommands(alertHandler, getCallbackArgs(alertHandler));
                }
            }

            PlatformSupport.handleEvent(3);
        }
    }

    public static void handleSessionKey(byte msgType, int seq,
            byte[] keyData, boolean isOwnKey, String text) {
        if (!isSupportedType(msgType)) return;

        // An own-key message drops the key and raises event -1. Any other message stores the new
        // key in slot 1 and raises event 2.
        if (isOwnKey) {
            sessionKey = null;
            PlatformSupport.handleEvent(-1);
        } else {
            sessionKey = keyData;

            // Persist the received session key
            SaveStore.setValue((short) 1, sessionKey);

            PlatformSupport.handleEvent(2);
        }
    }

    public static void handleBeamAccept(byte msgType, int seq,
            String kind, String address) {
        if (!isSupportedType(msgType)) return;

        Account target = Account.findByAddress(Account.concat(kind, address));

        // Accepts for unknown accounts are ignored.
        if (target == null) return;

        // The address from the server becomes the account's name.
        target.info.name = address;

        // Only the first accept acts: the status becomes 2 and command 2 is sent. Repeated accepts
        // change nothing else.
        if (target.getStatus() != 2) {
            target.setStatus(2);
            sendBeamCommand((byte) 2, target);

            // If we were waiting to connect and this is the account we were looking
            // for, run the deferred action now
            if (onConnectRunnable != null && target.equals(connectingTarget)) {
                // Runs on a new thread so the handler returns at once; the slot is cleared
                // straight after.
                new Thread(onConnectRunnable).start();
                onConnectRunnable = null;
                connectingTarget = null;
            }
        }
    }

    public static void handleContactUpdate(byte msgType, int seq, byte kind,
            String info, byte action, String actionInfo) {
        if (!isSupportedType(msgType)) return;

        // actionInfo is the contact key. Updates for unknown contacts are ignored.
        PhoneContact target = (PhoneContact) contactsById.get(actionInfo);
        if (target != null) {
            // Action 12 removes the contact from store, panel and table. Otherwise, only kind 1
            // with contacts enabled sets online, true for action 2 and false for any other action.
            if (action == 12) {
                PhoneBookStore.deleteEntry(target);
                HomeScreen.getContactsPanel().removeContact(target);
                ContactUtil.onContactRemoved(target);
                contactsById.remove(target.name);
            } else if (kind == 1 && contactsEnabled) {
                target.online = action == 2;
                HomeScreen.getInstance().refresh();
            }
        }
    }

    public static void handleContactSync(byte msgType, int seq, boolean isLast,
            byte kind, String info, byte action, String actionAddr,
            String displayName, String firstName, String lastName,
            int level, boolean isSystem, String phoneNumber,
            String thirdNumber, String secondNumber, int maxLevel) {
        if (!isSupportedType(msgType)) return;

        // Chat entries of a beam account
        if (kind != 1 && kind != 9) {
            // Kinds other than 1 and 9 address chats of an account. Action 12 removes the chat;
            // any other action updates it or creates it.
            Account target = Account.findByAddress(Account.addressOfId(kind, info));
            if (target == null) return;
            ContactEntry existingChat = target.getChat(actionAddr);
            if (existingChat != null) {
                if (action == 12) {
                    target.removeChat(existingChat);
                } else {
                    existingChat.type = action;
                    existingChat.setLabel(displayName);
                    AlertManager.handleResult(target, existingChat);
                }
                return;
            }
            if (action == 12) {
                target.removeChatById(actionAddr);
            } else {
                target.getOrCreateChat(action, actionAddr, displayName);
            }
            return;
        }

        // Slot 13 keeps the highest level seen, which handleAction(4) later sends through
        // sendStatus.
        if (SaveStore.getInt((short) 13) < maxLevel) {
            SaveStore.setInt((short) 13, maxLevel);
        }
        // These flags are set inside the lock and drive the store and panel work in finally, which
        // runs after the lock is released.
        boolean contactExisting = false;
        boolean removed = false;
        boolean isNew = false;
        boolean wasRemoved = false;
        PhoneContact c = null;
        PhoneContact removedContact = null;

        try {
            synchronized (contactsById) {
                // Look up a contact by its phone number as well
                if (!StringUtils.isEmpty(phoneNumber)) {
                    // The lookup by number may find the same contact, a different one that must be
                    // dropped, or one that stands in when the key is unknown.
                    removedContact = findContactByKey(phoneNumber);
                }

                c = (PhoneContact) contactsById.get(actionAddr);
                if (c == null) {
                    // A contact removed offline can come back from the server; wasRemoved marks
                    // that case.
                    c = (PhoneContact) removedContacts.get(actionAddr);
                    if (c != null) {
                        wasRemoved = true;
                    }
                }

                // The same object under both keys means there is nothing to drop.
                if (removedContact == c) {
                    removedContact = null;
                }

                // When the key is unknown, the contact found by number is renamed to the key
                // below.
                if (c == null) {
                    c = removedContact;
                    removedContact = null;
                }

                // Drop the duplicate found by number
                if (removedContact != null) {
                    contactsById.remove(removedContact.name);
                }

                // Skip removal of non-existent contacts
                if (c == null && action == 12)
                    return;

                // Removal: a live contact is dropped from the table and cleaned up in finally; one
                // already in removedContacts is only forgotten.
                if (action == 12) {
                    if (!wasRemoved) {
                        contactsById.remove(c.name);
                        removed = true;
                    } else {
                        removedContacts.remove(c.name);
                    }
                    return;
                }

                if (c == null) {
                    c = new PhoneContact();
                    isNew = true;
                }

                // A local change newer than the server's level, with two seconds of slack after
                // serverTimeOffset, wins. The server update is then ignored.
                if (!isNew && c.isMember() && c.getLevel() - serverTimeOffset - 2 > maxLevel)
                    return;

                // A revived entry counts as new, so it is saved and added to the panel again.
                if (wasRemoved) {
                    removedContacts.remove(c.name);
                    isNew = true;
                }

                // The server state clears the local change marker and its level.
                c.setType((byte) 0);
                c.setLevel(0);

                // Re-keys the contact when its name differs. A new contact whose name is still
                // empty is just added.
                if (!c.name.equals(actionAddr) || isNew) {
                    if (!StringUtils.isEmpty(c.name)) {
                        contactsById.remove(c.name);
                    }
                    c.setName(actionAddr);
                    contactsById.put(c.name, c);
                }

                c.online = contactsEnabled && action == 2;

                contactExisting = true;
            }
        } finally {
            // Runs on each path out of the try block, including its early returns, so a duplicate
            // found by number is removed from the panel and the store.
            if (removedContact != null) {
                HomeScreen.getContactsPanel().removeContact(removedContact);
                PhoneBookStore.deleteEntry(removedContact);
            }

            if (removed) {
                HomeScreen.getContactsPanel().removeContact(c);
                PhoneBookStore.deleteEntry(c);
                ContactUtil.onContactRemoved(c);
                return;
            }

            // contactExisting is set at the end of the lock for new contacts as well, so every
            // kept contact is saved here.
            if (isNew || contactExisting) {
                // Kind 9 entries are stored as non-members and kind 1 entries as members.
                boolean member = kind != 9;
                c.setDisplayName(displayName);
                // When the server sends no names, the stored ones are kept.
                if (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) {
                    firstName = c.getFirstName();
                    lastName = c.getLastName();
                }
                c.setNames(StringUtils.normalize(firstName), StringUtils.normalize(lastName));
                c.setNumbers(phoneNumber, secondNumber, thirdNumber);
                c.setMember(member);

                PhoneBookStore.saveEntry(c);
                ContactUtil.onContactAdded(c);
            }

            if (isNew) {
                // Only new or revived contacts are added to the panel; existing rows are updated
                // through the saved entry.
                HomeScreen.getContactsPanel().addContact(c, false);
            }
        }
    }

    public static void handleChatRefresh(byte msgType, int seq, byte chatId) {
        if (!isSupportedType(msgType)) return;

        // Conversations are looked up by the chat id written as decimal text.
        Conversation thread = Conversation.findByKey(Integer.toString(chatId));
        if (thread != null) {
            AlertManager.addOrSelectThread(thread);
        }
    }

    public static void handleBeamReset(byte msgType, int seq, String info, byte kind) {
        if (!isSupportedType(msgType)) return;

        // The account is marked signed out only if it is known.
        Account target = Account.findByAddress(Account.addressOfId(kind, info));
        if (target != null) {
            target.setStatus(0);
            AlertManager.showSignedOut(target);
        }
    }

    public static void handleChatInvite(byte msgType, int seq, byte chatId, String address,
            byte kind, String info) {
        if (!isSupportedType(msgType)) return;

        // An invite for a conversation that already exists is ignored. Otherwise the inviter is
        // found, or added as a chat of type 2, and joins a new conversation.
        if (Conversation.findById(chatId) == null) {
            Account account = Account.findByAddress(Account.addressOfId(kind, info));
            if (account == null) return;
            ContactEntry chat = account.getChat(address);
            if (chat == null) {
                chat = account.getOrCreateChat((byte) 2, address, "");
            }
            Conversation.getOrCreate(account, chatId, true).addParticipant(chat);
        }
    }

    public static boolean sendChatInvite(Conversation thread) {
        ContactEntry first = thread.getParticipant(0);
        // With no participant the result is false; a request already sent returns true without
        // being sent again.
        if (first == null) {
            return false;
        }
        if (thread.requestSent) {
            return true;
        }
        String[] addresses = {first.name};
        byte[] buffer = new byte[4096];
        // requestSent records whether the transport took the invite, so a refused invite is tried
        // again on the next call.
        thread.requestSent = transmitPacket(buffer, RecordEncoder.writeInviteRecord(buffer, sessionKey,
                addresses, 1, thread.id, thread.account.serviceType, thread.account.info.name,
                secureMode ? authKey : null), !secureMode, secureMode, false);
        return thread.requestSent;
    }

    public static void handleChatJoin(byte msgType, int seq, byte chatId, String address) {
        if (!isSupportedType(msgType)) return;

        Conversation thread = Conversation.findByKey(Integer.toString(chatId));
        if (thread != null) {
            // An unknown address is added as a chat of type 2 before the join line is written.
            ContactEntry chat = thread.account.getChat(address);
            if (chat == null) {
                chat = thread.account.getOrCreateChat((byte) 2, address, "");
            }
            thread.addTextMessage(Messages.formatMessage(3048, chat.resolveLabel()));
            AlertManager.checkThread(thread, chat);
        }
    }

    public static void handleChatLeave(byte msgType, int seq, byte chatId, String address) {
        if (!isSupportedType(msgType)) return;

        Conversation thread = Conversation.findByKey(new StringBuffer().append("").append(chatId).toString());
        if (thread != null) {
            // Leaves for unknown conversations are ignored.
            thread.removeParticipant(address);
        }
    }

    public static void handleContactInfo(byte msgType, int seq, PhoneContact contact,
            String title, String detail, String extra) {
        if (!isSupportedType(msgType)) return;

        AlertManager.onDetailsReceived(contact, title, detail, extra);
    }

    public static boolean sendQuery(String text) {
        byte[] buffer = new byte[4096];
        // The last argument, true, is passed to the polling job as its Boolean.
        boolean sent = transmitPacket(buffer, RecordEncoder.writeQueryRecord(buffer, sessionKey,
                secureMode ? authKey : null, text), !secureMode, secureMode, true);
        return sent;
    }

    public static boolean hasPimSupport() {
        // The property is set only where the optional PIM API is present.
        if (System.getProperty("microedition.pim.version") != null) {
            return true;
        }
        return false;
    }

    public static void handleItem(byte msgType, int seq, ListItem item, boolean isNew) {
        if (!isSupportedType(msgType)) return;

        boolean inboxFull = false;
        if (isNew) {
            // Items beyond MAX_ACCOUNT_COUNT are not stored. The notifier is told so through
            // inboxFull.
            if (contactsByKey.size() < MAX_ACCOUNT_COUNT) {
                contactsByKey.put(item.comment, item);
                maxContactId = Math.max(maxContactId, item.sortOrder);
            } else {
                inboxFull = true;
            }
        }

        // The notifier is called for every item, new or not.
        AlertManager.notifyMessage(item, isNew, inboxFull);
    }

    public static void handleEntryPayload(byte msgType, int seq, byte contactId,
            int statusCode, String statusStr, String chatId,
            int status, byte encoding, byte ownerKind,
            String owner, int contentLen, byte[] content) {
        // Any exception while the message is added is caught and dropped, so a bad payload leaves
        // the conversation with whatever was done before the exception.
        try {
            if (!isSupportedType(msgType)) return;

            // contactId is used as the conversation key.
            Conversation thread = Conversation.findByKey(Integer.toString(contactId));

            if (thread == null) return;

            ContactEntry chat = thread.account.getChat(owner);

            // An unknown sender is added as a chat of type 2 before the message is stored.
            if (chat == null) {
                chat = thread.account.getOrCreateChat((byte) 2, owner, "");
            }

            thread.addParticipant(chat);

            // An encoding above 0 is passed as true.
            thread.upsertMessage(statusCode, statusStr, chat, status, encoding > 0, contentLen, content);

            AlertManager.addOrSelectThread(thread);

        } catch (Exception ex) {
        }
    }

    public static void sendPair(String key, String value) {
        byte[] buffer = new byte[4096];
        // A null key or value sends nothing.
        if (key == null || value == null) {
            return;
        }

        int len = RecordEncoder.writeStringRecord(buffer, sessionKey,
                key.getBytes(), value,
                secureMode ? authKey : null);

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        transmitPacket(buffer, len, isDirect, isProxy, false);
    }

    public static void sendAuth(boolean verify) {
        byte[] buffer = new byte[4096];
        int len = 0;

        byte[] versionBytes = null;
        try {
            // If the encoding were missing, versionBytes would stay null and be passed on as null.
            versionBytes = clientVersion.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
        }

        // With verify false, the block has no auth key and is sent direct. With verify true, it
        // carries authKey and has neither flag; tryFinishInit uses this form.
        if (!verify) {
            len = RecordEncoder.writeBlockWithOptional(buffer, sessionKey, null, versionBytes);
        } else {
            len = RecordEncoder.writeBlockWithOptional(buffer, sessionKey, authKey, versionBytes);
        }

        if (!verify) {
            transmitPacket(buffer, len, true, false, false);
        } else {
            transmitPacket(buffer, len, false, false, false);
        }
    }

    public static void sendBeam(Account account) {
        // Status 2 (accepted) and status 1 (already sent) are not sent again.
        if (account.getStatus() == 2 || account.getStatus() == 1) return;

        // When offline, nothing is sent and the status is unchanged, so a later call can still
        // send it.
        if (PlatformSupport.isConnected()) {
            byte[] buffer = new byte[4096];

            int len = RecordEncoder.writeSignedNamesRecord(buffer, sessionKey,
                    account.serviceType,
                    account.info.name,
                    account.info.type,
                    secureMode ? authKey : null);

            boolean isDirect = !secureMode;
            boolean isProxy = secureMode;

            transmitPacket(buffer, len, isDirect, isProxy, false);

            // Status 1 is set once the record has been handed to the transport, whatever the
            // result.
            account.setStatus(1);
        }
    }

    public static void acknowledgeBeam(Account account) {
        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        // The status goes back to 0 only when the transport accepts the record.
        boolean success = transmitPacket(buffer, RecordEncoder.writeStringByteRecord(
                buffer, sessionKey,
                account.serviceType, account.info.name,
                secureMode ? authKey : null), isDirect, isProxy, false);

        if (success) {
            account.setStatus(0);
        }
    }

    public static void sendBeamCommand(byte command, Account account) {
        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        // command and the account's fields go into one typed record.
        int len = RecordEncoder.writeTypedInfoRecord(buffer, sessionKey, command,
                secureMode ? authKey : null, account);

        transmitPacket(buffer, len, isDirect, isProxy, false);
    }

    public static void deleteBeam(Account account) {
        if (account == null) return;

        // An accepted beam is acknowledged before removal. The removal record is sent even when
        // offline, using the fields of the account already removed.
        if (account.getStatus() == 2) {
            acknowledgeBeam(account);
        }

        // The account leaves the local list before the removal record is encoded.
        Account.remove(account);

        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        transmitPacket(buffer, RecordEncoder.writeStringByteAltRecord(
                buffer, sessionKey, account.serviceType,
                account.info.name,
                secureMode ? authKey : null), isDirect, isProxy, false);
    }

    public static boolean sendObjects(Object items, byte direction) {
        if (!PlatformSupport.isConnected()) return false;
        if (items == null) return false;

        // Only directions 1 and 5 are recorded in lastSyncType for later notifications.
        if (direction == 1 || direction == 5) {
            lastSyncType = direction;
            resyncNeeded = false;
        }

        Vector list;
        // A single object is wrapped in a list.
        if (items instanceof Vector) {
            list = (Vector) items;
        } else {
            list = new Vector();
            list.addElement(items);
        }

        byte[] buffer = new byte[4096];

        int i = 0;
        while (i < list.size()) {
            // Sends up to 15 items per record, and the last record carries flag 1. Example: 32
            // items go out as 0-15, 15-30 and 30-32, the third flagged as last.
            int end = Math.min(i + 15, list.size());

            int len = RecordEncoder.writeParamRangeRecord(buffer, sessionKey, list, i, end,
                    secureMode ? authKey : null, direction,
                    end == list.size() ? (byte) 1 : (byte) 0);
            i = end;

            boolean isDirect = !secureMode;
            boolean isProxy = secureMode;

            boolean sent = transmitPacket(buffer, len, isDirect, isProxy, false);

            // Stops at the first refused record; records before it have already been sent.
            if (!sent) {
                return false;
            }
        }

        return true;
    }

    // Returns the contacts that none of the mask's exclusion bits rule out
    //
    public static Vector getContactsByFlags(int mask) {
        Vector result = null;

        synchronized (contactsById) {
            Enumeration it = contactsById.elements();

            while (it.hasMoreElements()) {
                PhoneContact c = (PhoneContact) it.nextElement();

                boolean skip = false;

                // Each bit excludes contacts: 1 and 2 test isMember(), 16 and 32 test the online
                // field, and 4 and 8 test whether the phone number is empty. A mask of 0 keeps every
                // contact.
                if ((mask & 2) > 0 && c.isMember()) {
                    skip = true;
                }
                if ((mask & 1) > 0 && !c.isMember()) {
                    skip = true;
                }
                if ((mask & 32) > 0 && c.online) {
                    skip = true;
                }
                if ((mask & 16) > 0 && !c.online) {
                    skip = true;
                }
                if ((mask & 4) > 0 && StringUtils.isEmpty(c.getPhoneNumber())) {
                    skip = true;
                }
                if ((mask & 8) > 0 && !StringUtils.isEmpty(c.getPhoneNumber())) {
                    skip = true;
                }

                if (skip) continue;

                if (result == null) {
                    result = new Vector();
                }
                result.addElement(c);
            }
        }

        // Returns null, not an empty list, when nothing matches.
        return result;
    }

    // ============================================================
    // Batch sync
    // ============================================================

    public static void syncIfConnected() {
        if (!PlatformSupport.isConnected()) {
            cancelBatch();
            return;
        }

        // Mask 6 keeps contacts that are not members and that have a phone number, which are the
        // ones still to be matched.
        Vector batch = getContactsByFlags(0x06);

        // A null batch makes sendVectorBatches return at once.
        sendVectorBatches(batch);
    }

    public static void sendVectorBatches(Vector items) {
        if (!PlatformSupport.isConnected()) {
            cancelBatch();
            return;
        }

        // An empty or null list sends nothing and leaves batchInProgress as it was.
        if (items == null || items.size() == 0) return;

        // Only one batch runs at a time; the check and the set both happen under batchLock.
        synchronized (batchLock) {
            // Already in a batch operation
            if (batchInProgress) return;
            batchInProgress = true;
        }

        // State left from an earlier batch is cleared.
        if (batchQueue != null) {
            batchQueue.removeAllElements();
        } else {
            batchQueue = new Vector();
        }

        pendingBatches = null;
        batchTimerSet = false;

        // Splits the numbers into sub-lists of up to 36. Example: 80 contacts give sub-lists of
        // 36, 36 and 8.
        for (int i = 0; i < items.size(); ) {
            Vector sub = new Vector();
            batchQueue.addElement(sub);

            int count = 0;
            while (count + i < items.size() &&
                   count < 36) {
                PhoneContact c = (PhoneContact) items.elementAt(count + i);
                sub.addElement(c.getPhoneNumber());
                count++;
            }

            i += count;
        }

        Vector queue = batchQueue;

        // Each sub-list is numbered from 1 and the last one is flagged. Sending stops when
        // cancelBatch clears batchInProgress or the connection drops.
        for (int i = 0; batchInProgress && i < queue.size(); i++) {
            Vector batch = (Vector) queue.elementAt(i);

            byte[] pkt = new byte[1024];

            boolean isLast = i == queue.size() - 1;
            int pktLen = RecordEncoder.writeVectorFlagsRecord(pkt, sessionKey, batch,
                    (short) (i + 1), isLast,
                    secureMode ? authKey : null);

            if (batchInProgress && PlatformSupport.isConnected()) {
                boolean isDirect = !secureMode;
                boolean isProxy = secureMode;

                transmitPacket(pkt, pktLen, isDirect, isProxy, false);
            } else {
                batchInProgress = false;
            }
        }

        // After a full send, batchQueue is dropped. batchInProgress stays true until flushBatch
        // has every reply or cancelBatch runs.
        if (batchInProgress) {
            batchQueue = null;
        }
    }

    public static void cancelBatch() {
        synchronized (batchLock) {
            // Also clears AlertManager.savedContact, which finishSync uses to choose the limit
            // notice.
            batchInProgress = false;
            AlertManager.savedContact = null;
        }
    }

    public static void queueBatch(Vector items, int statusCode, boolean hasMore) {
        // An empty reply with status 1 and more to come ends the batch at once with 0 matches.
        if ((items == null || items.size() == 0) && statusCode == 1 && hasMore) {
            batchQueue = null;
            pendingBatches = null;
            batchTimerSet = false;
            batchInProgress = false;

            finishSync(0);
        } else {
            synchronized (batchLock) {
                batchQueue = null;

                if (pendingBatches == null) {
                    pendingBatches = new Vector();
                }

                // The status code is kept with the items; flushBatch takes the largest one as the
                // number of replies expected.
                Object[] entry = new Object[]{items, new Integer(statusCode)};
                pendingBatches.addElement(entry);

                // The first reply that says more are coming schedules job 27 after 100 ms.
                if (hasMore && !batchTimerSet) {
                    batchTimerSet = true;
                    batchRetries = 0;
                    EventDispatcher.scheduleJob(27, 100L, null);
                }
            }
        }
    }

    public static void flushBatch() {
        batchRetries++;

        Vector completed = new Vector();
        int statusCode = 0;

        boolean allReceived;
        synchronized (batchLock) {
            // Gathers all reply items and the expected count, which is the largest status seen.
            // Example: three replies each carrying 3 complete the batch; two replies do not.
            for (int i = 0; pendingBatches != null && i < pendingBatches.size(); i++) {
                Object[] entry = (Object[]) pendingBatches.elementAt(i);
                Vector batchResult = (Vector) entry[0];
                int countResult = ((Integer) entry[1]).intValue();

                if (statusCode == 0 || statusCode < countResult) {
                    statusCode = countResult;
                }

                StringUtils.appendAll(completed, batchResult);
            }

            allReceived = pendingBatches.size() == statusCode;
            if (allReceived) {
                batchInProgress = false;
                pendingBatches = null;
                batchQueue = null;
                batchTimerSet = false;
            }
        }

        if (allReceived) {
            int filterCount = 0;
            // Replies are compared with the contacts that are still unmatched (mask 6).
            Vector originalItems = getContactsByFlags(0x06);

            // Entries without a matching contact are dropped
            int i = 0;
            // Each reply entry is taken out. If its number, field 0, matches a contact, that
            // contact takes the entry's place under the server key, field 1, and i moves past it.
            // Entries that match nothing are just removed.
            while (i < completed.size()) {
                String[] batchEntry = (String[]) completed.elementAt(i);
                completed.removeElementAt(i);

                for (int j = 0; originalItems != null && j < originalItems.size(); j++) {
                    PhoneContact candidate = (PhoneContact) originalItems.elementAt(j);

                    if (candidate.getPhoneNumber().equals(batchEntry[0])) {
                        // A different contact already held under the server key is deleted first,
                        // so the key maps to a single contact.
                        PhoneContact existing = (PhoneContact) contactsById.get(batchEntry[1]);
                        if (existing != null) {
                            contactsById.remove(existing.name);
                            PhoneBookStore.deleteEntry(existing);
                            HomeScreen.getContactsPanel().removeContact(existing);
                        }

                        contactsById.remove(candidate.name);
                        candidate.setName(batchEntry[1]);
                        contactsById.put(candidate.name, candidate);
                        candidate.setMember(true);

                        PhoneBookStore.saveEntry(candidate);

                        completed.insertElementAt(candidate, i);
                        i++;
                        filterCount++;

                        break;
                    }
                }
            }

            // Matched contacts go to the server as direction 1. When offline, they are marked type
            // 1 with the current time so they can be sent later.
            if (PlatformSupport.isConnected()) {
                sendObjects(completed, (byte) 1);
            } else {
                for (int k = 0; completed != null && k < completed.size(); k++) {
                    PhoneContact c = (PhoneContact) completed.elementAt(k);
                    c.setType((byte) 1);
                    c.setLevel((int) (System.currentTimeMillis() / 1000L));
                    PhoneBookStore.saveEntry(c);
                }
            }

            finishSync(filterCount);
        } else if (batchRetries < 5) {
            EventDispatcher.scheduleJob(27, 1000L, null);
        } else {
            syncIfConnected();
        }
    }

    private static void finishSync(int statusCode) {
        // Flag 10/2 is cleared only while connected.
        if (PlatformSupport.isConnected()) {
            SaveStore.setBitFlag((short) 10, (byte) 2, false);
        }

        AlertManager.dismissPending();
        // A saved contact gets the limit notice. Otherwise the match count is shown for five
        // seconds, but only when showRetry asked for it.
        if (AlertManager.savedContact != null) {
            AlertManager.showLimitReached();
        } else if (showRetry) {
            AlertBox alert = AlertBox.createIconAlert(
                    Messages.getMessage(2015),
                    Messages.formatMessage(3069, new StringBuffer().append("").append(statusCode).toString()),
                    -1, -1,
                    null, 0);
            alert.startTimeout(5, null, null);
        }

        showRetry = false;
    }

    // ============================================================
    // HTTP requests to the service
    // ============================================================

    private static String replacePlaceholders(String template, String val1, String val2) {
        // %1 is replaced first, so a %2 inside val1 is then replaced as well.
        return StringUtils.replace(
                StringUtils.replace(template, "%1", val1),
                "%2", val2);
    }

    private static String replacePlaceholders(String template, String val1, String val2, String val3) {
        return StringUtils.replace(
                StringUtils.replace(
                        StringUtils.replace(template, "%1", val1),
                        "%2", val2),
                "%3", val3);
    }

    public static void fetchCountriesList() {
        // The language code comes from message 1. Errors are left in the status for the caller to
        // show with showStatusDialog.
        String url = DalsaTix.signUpUrl +
                StringUtils.replace("api/countries?lang=%1", "%1", Messages.getMessage(1));

        String response = httpRequest(url, 1, null);

        if (hasStatusError()) {
            return;
        }

        if (!StringUtils.isEmpty(response)) {
            parsePlaceList(response, 3);
        }
    }

    public static void fetchCitiesFor(String countryCode) {
        // An error left by the previous request, such as the country fetch, stops this one before
        // it starts.
        if (hasStatusError()) {
            return;
        }

        String countriesUrl = DalsaTix.signUpUrl +
                replacePlaceholders("api/countries/%1/cities?lang=%2",
                        countryCode,
                        Messages.getMessage(1));

        String citiesResp = httpRequest(countriesUrl, 1, null);

        if (hasStatusError()) {
            return;
        }

        if (!StringUtils.isEmpty(citiesResp)) {
            parsePlaceList(citiesResp, 4);
        }
    }

    public static String[] checkUserExists(String login, String msisdn) {
        String url = null;
        if (StringUtils.isEmpty(msisdn)) {
            url = DalsaTix.signUpUrl +
                    replacePlaceholders("api/users/%1/exists?lang=%2", login, Messages.getMessage(1));
        } else {
            // A leading plus is sent as %2b, the encoded form of +.
            if (msisdn.startsWith("+")) {
                msisdn = new StringBuffer().append("%2b").append(msisdn.substring(1)).toString();
            }
            url = DalsaTix.signUpUrl +
                    replacePlaceholders("api/users/%1/assert_has_msisdn/%2?lang=%3",
                            login, msisdn, Messages.getMessage(1));
        }

        String response = httpRequest(url, 1, null);

        // An error gives {"error", ""}, an empty reply gives a single empty string, and otherwise
        // the reply lines are returned.
        if (hasStatusError()) {
            return new String[]{"error", ""};
        }

        if (!StringUtils.isEmpty(response)) {
            String[] parsed = StringUtils.split(response, "\n", false);
            return parsed;
        }

        return new String[]{""};
    }

    public static Object fetchCaptcha(String login) {
        // Cleared so that a failed request cannot return the previous image.
        captchaImage = null;

        String url = DalsaTix.signUpUrl +
                replacePlaceholders("api/users/%1/captcha", login, Messages.getMessage(1));

        httpRequest(url, 2, null);

        if (hasStatusError()) {
            return null;
        }

        // A reply other than HTTP 200 is read as text and leaves the image null, which is reported
        // as status 3.
        if (captchaImage == null) {
            setStatus(3, null);
            return null;
        }

        return CanvasPainter.loadImage(captchaImage);
    }

    public static String[] registerUser(String login, String password,
                                        String email, String promoCode,
                                        String captcha, String countryIso,
                                        String city, String msisdn) {
        String url = DalsaTix.signUpUrl +
                replacePlaceholders("api/users/%1/put?lang=%2", login, Messages.getMessage(1));

        // Appended rather than put in for "%1", where the "%2" of an encoded value would be replaced.
        String params = new StringBuffer().append("password=").append(formValue(password))
                .append("&email=").append(formValue(email)).toString();

        // Optional fields are added only when they are not empty; msisdn, in contrast, must not be
        // null.
        if (!StringUtils.isEmpty(promoCode)) {
            params = new StringBuffer().append(params).append("&promo=").append(formValue(promoCode)).toString();
        }

        params = new StringBuffer().append(params).append(replacePlaceholders("&captcha=%1&country_code=%2",
                captcha, countryIso)).toString();

        if (!StringUtils.isEmpty(city)) {
            params = new StringBuffer().append(params).append("&city=").append(formValue(city)).toString();
        }

        if (msisdn.startsWith("+")) {
            msisdn = new StringBuffer().append("%2b").append(msisdn.substring(1)).toString();
        }

        params = new StringBuffer().append(params).append("&msisdn=").append(msisdn).toString();

        String response = httpRequest(url, 5, params);

        // A missing reply without an error status is reported as status 3.
        if (hasStatusError() || StringUtils.isEmpty(response)) {
            if (!hasStatusError()) {
                setStatus(3, null);
            }
            return new String[]{"error", ""};
        }

        String[] parsed = StringUtils.split(response, "\n", false);

        // A first line of error, in any case, returns the lines. Any other reply is returned whole
        // as the second element.
        if (parsed[0].toLowerCase().compareTo("error") == 0) {
            return parsed;
        }

        return new String[]{"", response};
    }

    // Percent-encodes the UTF-8 bytes of a form value, all but letters, digits and "-_.~"
    //
    private static String formValue(String value) {
        // Example: a b+ becomes a%20b%2B.
        byte[] bytes = StringUtils.encodeString(value);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes bytes above 127 non-negative, so c >> 4 indexes a hex digit.
            char c = (char) (bytes[i] & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
                sb.append(c);
            } else {
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }

    // Method 5 posts the body; method 2 stores the response as the captcha image
    //
    private static String httpRequest(String url, int method, String body) {
        // The status is reset at the start, so hasStatusError afterwards reports only this
        // request.
        setStatus(-1, null);
        if (!DalsaTix.isSupported()) {
            // Status 0 is set when the application reports no support, and no connection is made.
            setStatus(0, null);
            return null;
        }

        String responseText = null;
        InputStream in = null;
        DataOutputStream os = null;
        HttpConnection httpConn = null;
        ByteArrayOutputStream buffered = null;

        try {
            // Opened with timeouts on, so a stalled read ends in InterruptedIOException, which
            // gives status 6.
            httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);

            if (httpConn == null) {
                setStatus(1, null);
                return null;
            }

            httpConn.setRequestProperty("Cache-Control", "no-cache");
            httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

            // Only method 5 posts. Any other method is a GET, though a given body is still
            // written.
            if (method == 5) {
                httpConn.setRequestMethod("POST");
            } else {
                httpConn.setRequestMethod("GET");
            }

            if (!StringUtils.isEmpty(body)) {
                os = httpConn.openDataOutputStream();
                os.write(body.getBytes(), 0, body.getBytes().length);
            }

            // Reading the response code sends the request and waits for the reply.
            int responseCode = httpConn.getResponseCode();
            lastHttpCode = new StringBuffer().append("").append(responseCode).toString();

            in = httpConn.openInputStream();
            byte[] raw = new byte[1024];

            byte[] result = new byte[1024];
            StringUtils.fill(raw, 0, raw.length, (byte) 0);
            StringUtils.fill(result, 0, result.length, (byte) 0);

            int total = 0;
            int n;
            // When the server gives no length, getLength returns -1 and the body is not read.
            if (httpConn.getLength() > 0L) {
                n = in.read(raw);
            } else {
                n = -1;
            }
            for (; n != -1; n = in.read(raw)) {
                // Doubles the buffer when the next chunk would not fit. Example: with 1000 bytes
                // held and 100 more read, the buffer grows from 1024 to 2048.
                if (n + total > result.length) {
                    byte[] tmp = new byte[result.length * 2];
                    System.arraycopy(result, 0, tmp, 0, total);
                    result = tmp;
                }
                System.arraycopy(raw, 0, result, total, n);
                total += n;
            }

            if (method == 2 && responseCode == HttpConnection.HTTP_OK) {
                // Captcha image handling
                captchaImage = new byte[total];
                System.arraycopy(result, 0, captchaImage, 0, total);
            } else {
                byte[] trimmed = new byte[total];
                System.arraycopy(result, 0, trimmed, 0, total);
                responseText = StringUtils.bytesToString(trimmed);
            }

        } catch (InterruptedIOException e) {
            // Timeouts and I/O errors give status 6 with the exception text, and a denied
            // connection gives status 4.
            setStatus(6, StringUtils.describe(e));
            return null;
        } catch (IOException e) {
            setStatus(6, StringUtils.describe(e));
            return null;
        } catch (SecurityException e) {
            setStatus(4, null);
            return null;
        } catch (Throwable e) {
            setStatus(6, StringUtils.describe(e));
            return null;
        } finally {
            // Streams and the connection are closed on every path, and errors while closing are
            // ignored.
            try {
                if (os != null) {
                    os.close();
                }
                if (in != null) {
                    in.close();
                }
                if (httpConn != null) {
                    httpConn.close();
                }
                if (buffered != null) {
                    buffered.close();
                }
            } catch (Exception e) {
            }
        }

        return responseText;
    }

    // Type 3: country list, type 4: city list
    //
    private static void parsePlaceList(String source, int type) {
        if (StringUtils.isEmpty(source)) {
            return;
        }

        String[] lines = null;

        // Both lists are cleared or created before parsing, so a failed parse leaves them empty.
        if (type == 3) {
            lines = StringUtils.split(source, "\n", false);

            if (listedCountries != null) {
                listedCountries.removeAllElements();
            } else {
                listedCountries = new Vector();
            }

            if (unlistedCountries != null) {
                unlistedCountries.removeAllElements();
            } else {
                unlistedCountries = new Vector();
            }

            for (int i = 0; i < lines.length; i++) {
                // Each country line has five fields split on ';'. Fields 0 to 2 become title,
                // subtitle and label; field 3 equal to 1 makes the country listed; field 4 equal
                // to 1 marks it selected.
                String[] raw = StringUtils.split(lines[i], ";", false);

                // Malformed record, clear and abort
                if (raw.length != 5) {
                    listedCountries.removeAllElements();
                    unlistedCountries.removeAllElements();

                    setStatus(3, null);
                    return;
                }

                MenuItem entry = new MenuItem();
                entry.title = raw[0].trim();
                entry.subtitle = raw[1].trim();
                entry.label = raw[2].trim();
                entry.selected = raw[4].trim().compareTo("1") == 0;

                boolean enabled = raw[3].trim().compareTo("1") == 0;

                if (enabled) {
                    listedCountries.addElement(entry);
                } else {
                    unlistedCountries.addElement(entry);
                }
            }
        } else if (type == 4) {
            lines = StringUtils.split(source, "\n", false);

            if (cityCodes != null) {
                cityCodes.removeAllElements();
            } else {
                cityCodes = new Vector();
            }

            if (cityNames != null) {
                cityNames.removeAllElements();
            } else {
                cityNames = new Vector();
            }

            for (int i = 0; i < lines.length; i++) {
                String[] raw = StringUtils.split(lines[i], ";", false);

                // Malformed record, clear and abort
                if (raw.length != 2) {
                    cityCodes.removeAllElements();
                    cityNames.removeAllElements();

                    setStatus(3, null);
                    return;
                }

                // Each city line is name;code.
                cityCodes.addElement(raw[1].trim());
                cityNames.addElement(raw[0].trim());
            }
        }
    }

    // ============================================================
    // Message and call actions
    // ============================================================

    public static boolean sendBeamWithText(Account target, String message, byte kind) {
        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        // The target's service type and name, the text and kind go into one record.
        int len = RecordEncoder.writeTwoStringsRecord(buffer, sessionKey,
                target.serviceType, target.info.name,
                message, secureMode ? authKey : null, kind);

        boolean sent = transmitPacket(buffer, len, isDirect, isProxy, false);
        return sent;
    }

    public static boolean sendTelCall(String number) {
        // With country code 1, a number of +1 and ten digits loses only the plus.
        if (number.startsWith("+1") && number.length() == 12 && countryCode == 1) {
            number = number.substring(1);
        }
        try {
            // Only one dial per awaited call: awaitingCall is checked and cleared, and the pending
            // timeout job is cancelled.
            if (!awaitingCall) return false;

            awaitingCall = false;
            if (callTimeout != null) callTimeout.cancel();

            if (DeviceProfile.hasCallAlert()) {
                if (!callPending) {
                    // The alert timeout is 10 with a socket login and 15 otherwise.
                    AlertManager.restartAlertTimeout(PlatformSupport.loginRequired ? 10 : 15);
                }
            } else {
                AlertManager.dismissAlert();
            }
            callPending = false;

            if (DeviceProfile.supportsDefault()) {
                DalsaTix.clearState();
            }

            // Wait, then reconnect once the call is launched
            if (DalsaTix.openUrl(new StringBuffer().append("tel:").append(number).toString())
                    || DeviceProfile.isNokiaS40() && SaveStore.getBitFlag((short) 9, (byte) 3)) {
                // After four seconds the connection is restarted. This also happens when opening
                // the URL failed but stored flag 9/3 is set on one device family.
                StringUtils.sleep(4000L);
                PlatformSupport.reconnect();
            }
        } catch (Throwable t) {
            // Any failure shows an error alert, and the method still returns true.
            AlertBox.createSimpleAlertFromResources(4312, 4313, -1, -1, null, 0);
        }
        return true;
    }

    public static boolean sendSecureCommand(String target, byte mode) {
        // Sends with session type 3 and type 14, so no call wait is started.
        return sendSecureCommandInternal(target, (byte) 3, (byte) 14);
    }

    private static boolean sendSecureCommandInternal(String target, byte sessionType, byte type) {
        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        int len = RecordEncoder.writeStringTwoByteRecord(buffer, sessionKey, sessionType, target, type,
                secureMode ? authKey : null);

        boolean sent = transmitPacket(buffer, len, isDirect, isProxy, true);

        if (sessionType != 3 && sessionType != 4 && sessionType != 5) {
            // Wait for the call to be placed
            awaitingCall = true;
            // The wait is 10 seconds with a socket login and 20 otherwise, and any running timeout
            // is replaced.
            long timer = PlatformSupport.loginRequired ? 10000L : 20000L;
            if (callTimeout != null) callTimeout.cancel();
            callTimeout = EventDispatcher.scheduleJob(6, timer, null);
        }

        // Session types 4 and 5, the quiet call modes from dispatchContactAction, reconnect when
        // stored flag 9/3 is set.
        if (sessionType == 4 || sessionType == 5) {
            if (SaveStore.getBitFlag((short) 9, (byte) 3)) {
                PlatformSupport.reconnect();
            }
        }

        return sent;
    }

    public static boolean sendSecureText(String name, String confirmation, byte kind) {
        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        // name, confirmation and kind go into a string pair record.
        int len = RecordEncoder.writeStringPairRecord(buffer, sessionKey,
                name, confirmation, secureMode ? authKey : null, kind);

        boolean sent = transmitPacket(buffer, len, isDirect, isProxy, false);
        return sent;
    }

    public static void deleteEntry(String key) {
        Vector keys = new Vector();
        // Wraps one key for deleteEntries.
        keys.addElement(key);
        deleteEntries(keys);
    }

    public static boolean isLoaded() {
        return contactsLoaded;
    }

    // State of a text request resent from its retry dialog (DeferredAction 3)
    //
    public static boolean requestQueued;

    public static boolean requestSent;

    public static void cancelRequest() {
    }

    public static boolean deleteEntries(Vector chatIds) {
        // Remove local entries by their keys
        for (int i = 0; i < chatIds.size(); i++) {
            String key = (String) chatIds.elementAt(i);
            contactsByKey.remove(key);
        }

        byte[] buffer = new byte[4096];

        // Record kind 2 marks a deletion; sendCommand uses kind 1 with the same encoder.
        int packetLen = RecordEncoder.writeVectorReversedRecord(sessionKey,
                chatIds, secureMode ? authKey : null, buffer, (byte) 0x02);

        boolean sent;
        if (secureMode) {
            sent = transmitPacket(buffer, packetLen, false, true, false);
        } else {
            sent = transmitPacket(buffer, packetLen, true, false, false);
        }

        return sent;
    }

    public static boolean sendCommand(String command) {
        byte[] buffer = new byte[4096];

        Vector items = new Vector();
        items.addElement(command);

        // The command travels as a one-item list in a kind-1 record.
        int packetLen = RecordEncoder.writeVectorReversedRecord(sessionKey,
                items, secureMode ? authKey : null, buffer, (byte) 0x01);

        boolean res;
        if (secureMode) {
            res = transmitPacket(buffer, packetLen, false, true, false);
        } else {
            res = transmitPacket(buffer, packetLen, true, false, false);
        }

        return res;
    }

    public static void sendIntPair(int first, int second, boolean prefix) {
        byte[] buffer = new byte[4096];

        // The two values and the prefix flag go into one range record.
        int len = RecordEncoder.writeRangeAndFlagRecord(buffer, sessionKey,
                secureMode ? authKey : null,
                first, second, prefix);

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        transmitPacket(buffer, len, isDirect, isProxy, false);
    }

    public static void sendStatus(boolean isOwnKey, int syncLevel) {
        // A level of 0 or less always sends mode 1; otherwise isOwnKey picks mode 1 or 3. Example:
        // level 500 with isOwnKey false sends mode 3 with 500.
        if (syncLevel <= 0) isOwnKey = true;
        sendSignedRequest((byte) 1, isOwnKey ? (byte) 1 : (byte) 3, syncLevel);
    }

    public static void resetSyncState() {
        // Clears both tables, every stored entry and the panel; the store is opened and closed
        // around the delete.
        contactsById.clear();
        removedContacts.clear();
        PhoneBookStore.open();
        PhoneBookStore.deleteAll();
        PhoneBookStore.close();
        HomeScreen.getContactsPanel().clearContacts();
    }

    public static void sendContactList(Vector contacts, String message) {
        // Header 0x3C is used without a message and 0x37 with one.
        int header = StringUtils.isEmpty(message) ? 0x3C : 0x37;

        if (PlatformSupport.isConnected()) {
            byte[] buffer = new byte[4096];

            String[] ids = new String[contacts.size()];

            for (int i = 0; contacts != null && i < contacts.size(); i++) {
                Object entry = contacts.elementAt(i);
                // Each element must be a String.
                ids[i] = (String) entry;
            }

            int len = RecordEncoder.writeStringArrayRecord(buffer, sessionKey,
                    userDisplayName, (byte) header,
                    ids, message,
                    secureMode ? authKey : null);

            boolean isDirect = !secureMode;
            boolean isProxy = secureMode;

            transmitPacket(buffer, len, isDirect, isProxy, false);

            // The plural confirmation is used for more than one id.
            int confirmId = ids.length > 1 ? 3047 : 3046;
            AlertBox confirm = AlertBox.createSimpleAlertFromResources(
                    -1, confirmId, -1, -1, null, 0);
            confirm.startTimeout(5, null, null);
        } else {
            // When offline, the contacts and message are kept for deferred action 109, which runs
            // once connected.
            Object[] closure = new Object[]{contacts, message};

            DeferredAction action = new DeferredAction(109, closure);

            runWhenConnected(action, (Account) null);
        }
    }

    public static void sendRawText(String text) {
        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        // The text goes into a named string record.
        int len = RecordEncoder.writeNamedStringRecord(buffer, sessionKey,
                secureMode ? authKey : null,
                text);

        transmitPacket(buffer, len, isDirect, isProxy, false);
    }

    public static boolean sendEntryText(Conversation thread,
                                        String messageId,
                                        String text) {
        // The send uses the account's own address and the status code returned when the outgoing
        // message was added. It always reports true.
        ContactEntry ownChat = thread.account.info;

        int statusCode = thread.addOutgoingMessage(thread.account.info, messageId, text);

        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        int len = RecordEncoder.writeExtensionRecord(buffer, sessionKey,
                thread.id, statusCode,
                text, messageId, 1, true,
                thread.account.serviceType,
                ownChat.name,
                secureMode ? authKey : null);

        transmitPacket(buffer, len, isDirect, isProxy, false);

        return true;
    }

    public static void closeEntry(Conversation thread) {
        if (thread == null) return;

        // The conversation closes locally even when offline and nothing is sent.
        sendEntryClose(thread, 0);

        thread.close();
    }

    private static void sendEntryClose(Conversation thread, int status) {
        // Sends only while connected.
        if (!PlatformSupport.isConnected()) return;

        byte[] buffer = new byte[4096];

        boolean isDirect = !secureMode;
        boolean isProxy = secureMode;

        int len = RecordEncoder.writeByteRecord(buffer, sessionKey,
                thread.id,
                secureMode ? authKey : null);

        transmitPacket(buffer, len, isDirect, isProxy, false);
    }

    // Sends over the socket session, or hands the packet to the polling transport
    //
    private static boolean transmitPacket(byte[] data, int length, boolean isDirect, boolean isProxy, boolean preliminary) {
        String requestText = null;
        try {
            // ISO-8859-1 maps each byte to one char, so the bytes pass through the String
            // unchanged.
            requestText = new String(data, 0, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e1) {
            return false;
        }

        try {
            // With a socket login, the packet goes straight to the current server and the
            // session's result is returned.
            if (PlatformSupport.loginRequired) {
                // serverHosts holds entries in offset order from serverBaseIndex, so the current
                // index has to be shifted back by the base before it is used as a list position.
                return session.send(requestText,
                        (String) serverHosts.elementAt(currentServerIndex - serverBaseIndex),
                        isDirect,
                        isProxy);
            }
            // With polling, any poll in progress is cancelled and the packet is handed to job 18
            // after 100 ms; true here only means it was queued.
            Object[] sendData = new Object[]{requestText, new Boolean(preliminary)};
            if (activeTask != null) {
                activeTask.cancelPoll();
            }
            EventDispatcher.scheduleJob(18, 100L, sendData);
            return true;
        } catch (Exception e) {
            // Any exception, such as one from a null session, gives false.
            return false;
        }
    }

    private static boolean isSupportedType(byte type) {
        // Type 7 is the only message type the handlers accept.
        return type == 7;
    }

    // ============================================================
    // Attach / detach handling
    // ============================================================

    public static void releaseSessions() {
        // Both fields are cleared so that later sends do not use a closed transport.
        if (session != null) {
            session.close();
            session = null;
        }
        if (activeTask != null) {
            activeTask.stop();
            activeTask = null;
        }
    }

    public static void handleRoute(SignInResult result) {
        // Ignored while shutting down or when no sign-in is awaited.
        if (PlatformSupport.shuttingDown || !PlatformSupport.isWaiting()) {
            return;
        }
        if (result.status != 0) {
            // Rotate to next server and report reason
            currentServerIndex++;
            // Wraps the index back into the list. With a base of 100, three servers and a current
            // index of 102, the index becomes 103, then (103 - 100) % 3 = 0, then 100.
            currentServerIndex = (currentServerIndex - serverBaseIndex) % serverHosts.size();
            currentServerIndex += serverBaseIndex;

            // Status 9 or 4 raises event 10 when the rotation is back at startIndex, and event 0
            // otherwise.
            if (result.status == 9 || result.status == 4) {
                // Hit last candidate?
                if (currentServerIndex == startIndex) {
                    PlatformSupport.handleEvent(10);
                } else {
                    PlatformSupport.handleEvent(0);
                }
            } else if (result.status == 6) {
                PlatformSupport.handleEvent(9);
            } else if (result.status == 7) {
                PlatformSupport.handleEvent(7);
            } else if (result.status == 5) {
                PlatformSupport.handleEvent(5);
            } else if (result.status == 11) {
                PlatformSupport.handleEvent(17);
            } else {
                // Unlisted status values give event 7, the same as status 7.
                PlatformSupport.handleEvent(7);
            }
            return;
        }

        // On success, the password, the auth key and the token are kept.
        SaveStore.setString((short) 4, userPassword);
        authKey = result.authKey;
        serverToken = result.name;

        // Stored flag 9/7 switches to polling in secureMode, unless a socket has been confirmed.
        if (SaveStore.getBitFlag((short) 9, (byte) 7) && !PlatformSupport.isOffline) {
            secureMode = true;
            PlatformSupport.loginRequired = false;
        }

        // Under taskLock the old transports are closed before the new one is made, so only one
        // exists afterwards.
        synchronized (taskLock) {
            releaseSessions();
            if (PlatformSupport.loginRequired) {
                session = new SocketClient(useFirstRun, result,
                        (String) serverHosts.elementAt(currentServerIndex - serverBaseIndex));
            } else {
                activeTask = new SyncClient(result,
                        (String) serverHosts.elementAt(currentServerIndex - serverBaseIndex));
            }
        }

        PlatformSupport.handleEvent(1);
    }

    public static void handleSend(Object[] sendData) {
        // sendData holds the auth key text, the name, the kind as a Byte and an optional screen.
        String authKeyB64 = (String) sendData[0];

        if (!StringUtils.isEmpty(authKeyB64)) {
            if (PlatformSupport.isConnected()) {
                sendSecureText((String) sendData[1], authKeyB64, ((Byte) sendData[2]).byteValue());
                AlertBox alert = AlertBox.createSimpleAlertFromResources(-1, 4054, -1, -1, null, 0);
                alert.startTimeout(5, null, null);
            } else {
                // When offline, the whole array is kept for deferred action 112.
                DeferredAction sendDeferred = new DeferredAction(112, sendData);
                runWhenConnected(sendDeferred, (Account) null);
            }
        }

        // Whether or not anything was sent, the linked screen target or the application view is
        // updated.
        if (sendData[3] != null) {
            ((Screen) sendData[3]).activateLinkedTarget();
        } else {
            App.getInstance().update();
        }
    }

    public static void stopMidi() {
        synchronized (playerLock) {
            // Errors while stopping or closing the player are ignored.
            try {
                if (midiPlayer != null) {
                    midiPlayer.stop();
                    midiPlayer.close();
                }
                midiPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    public static void playMidi(String filename, int resId) {
        synchronized (playerLock) {
            // A sound that is already playing is left running, and only the time of the request is
            // noted.
            if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                lastPlayTime = new Date();
                return;
            }

            // Skip if too soon after last play
            if (lastPlayTime != null) {
                Date now = new Date();
                long ms = now.getTime() - lastPlayTime.getTime();
                // Example: a request 150 ms after a skipped one is ignored; at 250 ms a new player
                // starts.
                if (ms < 200) return;
            }
            lastPlayTime = null;

            try {
                // Deallocate previous player resources
                if (midiPlayer != null) {
                    try {
                        // The previous player is deallocated before a new one replaces it.
                        midiPlayer.deallocate();
                    } catch (IllegalStateException e) {
                    }
                }

                // The file is loaded from the base resource path followed by filename.
                InputStream midStream = (new Object()).getClass().
                        getResourceAsStream(new StringBuffer().append(Messages.getBasePath()).append(filename).toString());
                midiPlayer = Manager.createPlayer(midStream, "audio/midi");

                midiPlayer.prefetch();
                // resId is used as the loop count.
                midiPlayer.setLoopCount(resId);
                try {
                    midiPlayer.setMediaTime(0L);
                } catch (Exception e) {
                }
                midiPlayer.start();

                try {
                    // The stream is closed after start, once the player has prefetched it.
                    midStream.close();
                } catch (IOException e) {
                }
            } catch (IllegalStateException e) {
            } catch (IOException e) {
            } catch (MediaException e) {
            } catch (NullPointerException e) {
            }
        }
    }

    private static String[] splitPair(String str) {
        // Example: svc:1.2 gives {svc, 1.2}, 1.2 gives {null, 1.2}, and null gives {null, null}.
        String[] parts = new String[]{null, null};
        if (str == null) return parts;
        int colon = str.indexOf(":");
        if (colon != -1) {
            parts[0] = str.substring(0, colon);
            parts[1] = str.substring(colon + 1);
        } else {
            parts[1] = str;
        }
        return parts;
    }

    // ============================================================
    // Callback registry
    // ============================================================

    public static synchronized void registerCallback(Object handler, Object[] args) {
        // A handler that is already registered keeps its first args, and null is never stored.
        int idx = findCallbackIndex(handler);
        if (idx != -1) return;
        if (handler == null) return;
        Object[] entry = new Object[]{handler, args};
        pendingCallbacks.addElement(entry);
    }

    public static synchronized void unregisterCallback(Object handler) {
        int idx = findCallbackIndex(handler);
        if (idx == -1) return;
        pendingCallbacks.removeElementAt(idx);
    }

    private static int findCallbackIndex(Object handler) {
        // Matches by identity, not by equals. Every caller holds the class lock.
        if (handler == null) return -1;
        for (int i = 0; i < pendingCallbacks.size(); i++) {
            Object[] entry = (Object[]) pendingCallbacks.elementAt(i);
            if (entry[0] == handler) return i;
        }
        return -1;
    }

    public static synchronized boolean hasCallback(Object handler) {
        return findCallbackIndex(handler) != -1;
    }

    public static synchronized Object[] getCallbackArgs(Object handler) {
        int idx = findCallbackIndex(handler);
        if (idx == -1) return null;
        Object[] entry = (Object[]) pendingCallbacks.elementAt(idx);
        // Returns the args stored with the handler, which may themselves be null.
        return (Object[]) entry[1];
    }

    // Low-memory triggered cleanup
    //
    public static void maybeGc() {
        // Does nothing unless the DeviceProfile flag tested here is set, and at most once every
        // three seconds.
        if (!DeviceProfile.motorolaFlag) return;

        long now = System.currentTimeMillis();
        if (now - lastGcTime <= 3000L) return;

        // Collects garbage when free memory is below 50000 bytes; the second cooldown test repeats
        // the one above.
        long free = Runtime.getRuntime().freeMemory();
        // Force GC if: low memory AND cooldown elapsed, or emergency threshold
        if ((free < 50000L && System.currentTimeMillis() - lastGcTime > 3000L) ||
                free < 5000L) {
            Runtime.getRuntime().gc();
            lastGcTime = System.currentTimeMillis();
        }
    }

    // ============================================================
    // Contact actions
    // ============================================================

    public static void requestContact(String addr, String realm, String note, byte contactType, byte chatType, boolean finished) {
        if (StringUtils.isEmpty(addr) && StringUtils.isEmpty(note)) return;

        // contactType 0 first asks which number to use. A single option is applied at once;
        // several are shown to the user with deferred action 46.
        if (contactType == 0) {
            Vector options = findContactsFor(addr, note, finished);
            if (options != null && options.size() != 0) {
                if (options.size() == 1) {
                    applyContactFlags(addr, realm, note, finished, ((Integer) options.elementAt(0)).intValue());
                } else {
                    PhoneContact target = (PhoneContact) contactsById.get(addr);
                    // The options title is the contact's name, then realm, then menu item 1044.
                    String displayName = target != null
                            ? target.getResolvedName()
                            : !StringUtils.isEmpty(realm) ? realm : Messages.getMenuItem(1044);

                    App.getInstance().showOptions(options, displayName);

                    // Register deferred callback
                    Object[] extra = new Object[]{addr, realm, note, new Byte(contactType), new Boolean(finished)};

                    DeferredAction action = new DeferredAction(46, extra);

                    App.getInstance().setOverlay(action, true);
                }
            }
        } else {
            // With a contact type and chatType 0, the next step chooses how to reach the contact.
            // With a chatType given, the action is dispatched at once.
            if (chatType == 0) {
                chooseTargetType(addr, realm, note, contactType, finished);
            } else {
                dispatchContactAction(addr, realm, note, contactType, chatType, finished);
            }
        }
    }

    public static Vector findContactsFor(String addr, String note, boolean flag) {
        Vector result = new Vector();
        if (StringUtils.isEmpty(addr) && StringUtils.isEmpty(note))
            return result;

        // When an address is given and either there is no note or flag is false, the contact's
        // numbers decide the options: 1082 for the main number, 1080 for the second, 1081 for the
        // third. An unknown address gives only 1082, and only when contacts are enabled.
        if (!StringUtils.isEmpty(addr) && (StringUtils.isEmpty(note) || !flag)) {
            PhoneContact c = (PhoneContact) contactsById.get(addr);
            if (c == null) {
                if (contactsEnabled) {
                    result.addElement(new Integer(1082));
                }
                return result;
            }
            if (!StringUtils.isEmpty(c.getPhoneNumber())) {
                result.addElement(new Integer(1082));
            } else if (contactsEnabled && c.isMember()) {
                result.addElement(new Integer(1082));
            }
            if (!StringUtils.isEmpty(c.getSecondNumber())) {
                result.addElement(new Integer(1080));
            }
            if (!StringUtils.isEmpty(c.getThirdNumber())) {
                result.addElement(new Integer(1081));
            }
        } else {
            // The single choice 4 is no option code, so applyContactFlags turns it into mode 4.
            result.addElement(new Integer(4));
            return result;
        }
        return result;
    }

    public static void applyContactFlags(String addr, String realm, String note, boolean fallback, int optionId) {
        int mode = 0;
        // Option codes map to chat types: 1082 to 1, 1080 to 2, 1081 to 3. Anything else, such as
        // 4, maps to 4, which uses the note.
        switch (optionId) {
            case 1080:
                mode = 2;
                break;
            case 1081:
                mode = 3;
                break;
            case 1082:
                mode = 1;
                break;
            default:
                mode = 4;
                break;
        }
        chooseTargetType(addr, realm, note, (byte) mode, fallback);
    }

    private static void chooseTargetType(String addr, String realm, String note, byte chatType, boolean selectSelected) {
        PhoneContact c = addr == null ? null : (PhoneContact) contactsById.get(addr);
        String topLabel = null;

        Vector top = new Vector();
        if (contactsEnabled) {
            // Option 1102 replaces 1101 only for the phone number of a contact that is a member and
            // online.
            boolean flaggedOnly = chatType == 1 && c != null && c.isMember() && c.online;
            if (flaggedOnly) {
                top.addElement(new Integer(1102));
            } else {
                top.addElement(new Integer(1101));
            }
        }
        // The options are labelled with the note, or with the number that the chat type points at.
        if (chatType == 4) {
            topLabel = note;
        } else if (c != null) {
            topLabel = chatType == 1 ? c.getPhoneNumber()
                    : chatType == 2 ? c.getSecondNumber()
                    : c.getThirdNumber();
        }

        // Option 1100 is added for chat types other than 1, and for type 1 only when the contact
        // has a main number.
        switch (chatType) {
            case 1:
                if (c != null && !StringUtils.isEmpty(c.getPhoneNumber())) {
                    top.addElement(new Integer(1100));
                }
                break;
            default:
                top.addElement(new Integer(1100));
                break;
        }

        // A single option is applied at once. Example: with contacts disabled and chat type 2,
        // only 1100 is offered, so it is applied directly.
        if (top.size() == 1) {
            applyContactType(addr, realm, note, chatType, selectSelected, ((Integer) top.elementAt(0)).intValue());
        } else {
            App.getInstance().showOptions(top, topLabel);
            Object[] selectedExtra = new Object[]{addr, realm, note, new Byte(chatType), new Boolean(selectSelected)};
            DeferredAction deferred = new DeferredAction(46, selectedExtra);
            App.getInstance().setOverlay(deferred, true);
        }
    }

    public static void applyContactType(String addr, String realm, String note, byte chatType, boolean selectSelected, int optionId) {
        int dispatchType = 0;
        // 1101 maps to dispatch type 2, 1102 to 1, and anything else, such as 1100, to 3, which
        // dials through a tel: URL.
        switch (optionId) {
            case 1101:
                dispatchType = 2;
                break;
            case 1102:
                dispatchType = 1;
                break;
            default:
                dispatchType = 3;
                break;
        }
        dispatchContactAction(addr, realm, note, chatType, (byte) dispatchType, selectSelected);
    }

    public static void dispatchContactAction(String addr, String realm, String note, byte chatType, byte targetType, boolean selectSelected) {
        PhoneContact c = addr == null ? null : (PhoneContact) contactsById.get(addr);
        // For a known contact, the note becomes the number that chatType selects.
        if (chatType != 4 && c != null) {
            switch (chatType) {
                case 1:
                    note = c.getPhoneNumber();
                    break;
                case 2:
                    note = c.getSecondNumber();
                    break;
                case 3:
                    note = c.getThirdNumber();
                    break;
                default:
                    break;
            }
        }

        String displayName;
        // The name shown is realm, then note, then addr for an unknown contact, and otherwise the
        // contact's resolved name.
        if (!StringUtils.isEmpty(realm)) {
            displayName = realm;
        } else if (!StringUtils.isEmpty(note)) {
            displayName = note;
        } else if (c == null) {
            displayName = addr;
        } else {
            displayName = c.getResolvedName();
        }

        // Server calls show a notice at once, but only while connected.
        if (PlatformSupport.isConnected() && (targetType == 1 || targetType == 2)) {
            if (quietMode) {
                AlertManager.showCallRequested(displayName);
            } else {
                AlertManager.showCallSetup(displayName, targetType == 1);
            }
        }
        int errorCode = 0;
        // Type 3 with contacts disabled shows the phone call notice, and errorCode 1 delays the
        // dial.
        if (targetType == 3 && !contactsEnabled) {
            AlertManager.showPhoneCall(note);
            errorCode = 1;
        }

        String target = null;
        int sendType = 0;
        int sendSession = 0;
        // Quiet mode uses session types 4 and 5 instead of 1 and 2.
        switch (targetType) {
            case 1:
                sendSession = quietMode ? 4 : 1;
                break;
            case 2:
                sendSession = quietMode ? 5 : 2;
                break;
            default:
                sendSession = 0;
                break;
        }

        // Type 1 sends the address with type 14. Type 2 prefers a number with type 7 and falls
        // back to the address with 14. Type 3 dials the note.
        switch (targetType) {
            case 1:
                target = addr;
                sendType = 14;
                break;
            case 2:
                if (StringUtils.isEmpty(addr)) {
                    target = note;
                    sendType = 7;
                } else if (c == null) {
                    if (!StringUtils.isEmpty(note)) {
                        target = note;
                        sendType = 7;
                    } else {
                        target = addr;
                        sendType = 14;
                    }
                } else {
                    switch (chatType) {
                        case 1:
                            if (!StringUtils.isEmpty(c.getPhoneNumber())) {
                                target = c.getPhoneNumber();
                                sendType = 7;
                            } else {
                                target = addr;
                                sendType = 14;
                            }
                            break;
                        case 2:
                            target = c.getSecondNumber();
                            sendType = 7;
                            break;
                        case 3:
                            target = c.getThirdNumber();
                            sendType = 7;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 3:
                target = note;
                sendType = 7;
        }

        if (addr == null) {
            addr = "";
        }

        // Calls through the server wait for a connection through deferred action 107; direct dials
        // do not wait.
        if (targetType != 3 && !PlatformSupport.isConnected()) {
            Object[] result = new Object[]{addr, displayName, note, new Byte(chatType), new Byte(targetType), new Boolean(selectSelected)};

            DeferredAction deferred = new DeferredAction(107, result);

            runWhenConnected(deferred, (Account) null);
            return;
        } else if (targetType == 3) {
            // awaitingCall is set so that sendTelCall will dial. With errorCode 1, the dial is
            // left to job 39 after three seconds, and callPending stops sendTelCall from
            // restarting the alert timeout.
            awaitingCall = true;
            if (callTimeout != null) callTimeout.cancel();
            if (errorCode == 0) {
                sendTelCall(target);
            } else {
                callPending = true;
                EventDispatcher.scheduleJob(39, 3000L, note);
            }
        } else {
            sendSecureCommandInternal(target, (byte) sendSession, (byte) sendType);
        }
    }

    public static String describeStatus(byte statusCode) {
        // Codes without a case give an empty string.
        String result = "";
        switch (statusCode) {
            case 1:
                result = Messages.getMenuItem(1);
                break;
            case 3:
                result = Messages.getMenuItem(3);
                break;
            case 4:
                result = Messages.getMenuItem(4);
                break;
            case 5:
                result = Messages.getMenuItem(5);
                break;
            case 6:
                result = Messages.getMenuItem(6);
                break;
            case 7:
                result = Messages.getMenuItem(7);
                break;
            case 8:
                result = Messages.getMenuItem(8);
                break;
            case 11:
                result = Messages.getMenuItem(11);
                break;
        }
        return result;
    }

    // ============================================================
    // HTTP error dialog helpers
    // ============================================================

    public static void setStatus(int code, String detail) {
        // Codes 0 to 7 pick message ids 3055 to 3062 in order. Any other code, such as -1, clears
        // the error. Only code 6 keeps the detail.
        statusDetail = null;
        statusCode = code;
        switch (code) {
            case 0:
                statusMessageId = 3055;
                break;
            case 1:
                statusMessageId = 3056;
                break;
            case 2:
                statusMessageId = 3057;
                break;
            case 3:
                statusMessageId = 3058;
                break;
            case 4:
                statusMessageId = 3059;
                break;
            case 5:
                statusMessageId = 3060;
                break;
            case 6:
                statusMessageId = 3061;
                statusDetail = detail;
                break;
            case 7:
                statusMessageId = 3062;
                break;
            default:
                statusCode = -1;
                statusMessageId = -1;
                break;
        }
    }

    public static boolean hasStatusError() {
        return statusCode != -1;
    }

    public static void showStatusDialog(boolean retryable, Runnable retryRunnable) {
        dismissDialog();

        // succeeded is true only for a retryable error that carries detail text, which means
        // status 6. It switches to the detailed dialog.
        boolean succeeded = retryable && !StringUtils.isEmpty(statusDetail);
        int dialogTitle = !succeeded ? 2001 : 2128;
        // Example: status 3 with no detail shows the generic title, then 03 and message 3058.
        String dialogBody = !succeeded ? Messages.getMessage(2001) + " " + twoDigits(statusCode) + "\n" + Messages.getMessage(statusMessageId)
                : Messages.getMessage(3053) + ":\n" + statusDetail + "\n" + Messages.getMessage(3054);

        // Status 0, 1 and 4 choose a different top button, and without a session key they get no
        // bottom button.
        boolean isSignal = statusCode == 0 || statusCode == 1 || statusCode == 4;
        int topPanel = !succeeded ? (!isSignal ? 1010 : 1000) : 1034;
        int bottomPanel = !succeeded ? (sessionKey == null ? (isSignal ? -1 : 1000) : 1006) : -1;

        // The retry runnable goes to deferred action 25, together with whether this is the short
        // form and no session key is held.
        DeferredAction retryAction = new DeferredAction(25,
                new Object[]{retryRunnable, new Boolean(!succeeded && sessionKey == null)});
        retryDialog = AlertBox.createIconAlert(Messages.getMessage(dialogTitle),
                dialogBody, topPanel, bottomPanel, retryAction, 2);

        // When succeeded is false but a detail is present, retryable was false, and the extra
        // binding 1015 is added.
        if (!succeeded && hasStatusError() && !StringUtils.isEmpty(statusDetail)) {
            retryDialog.addBindings(-1, 1015);
        }
        retryDialog.register();
    }

    private static String twoDigits(int value) {
        // Example: 7 gives 07, while -1 stays -1.
        String text = "" + value;
        if (text.length() == 1) text = "0" + text;
        return text;
    }

    public static void dismissDialog() {
        // Closes the dialog without its action; the field is cleared so a second call does
        // nothing.
        if (retryDialog != null) {
            retryDialog.close(false);
            retryDialog = null;
        }
    }

    public static PhoneContact findContactByNumber(String number) {
        // Only contacts with a main number (mask 4) are compared, and the first one whose number
        // matches under the country code is returned.
        Vector contacts = getContactsByFlags(4);
        PhoneContact result = null;
        for (int i = 0; contacts != null && i < contacts.size(); i++) {
            result = (PhoneContact) contacts.elementAt(i);
            if (StringUtils.numbersMatch(result.getPhoneNumber(), number, "" + countryCode)) {
                return result;
            }
            result = null;
        }
        return null;
    }

    // Looks the key up as given, then with the country code added or stripped
    //
    public static PhoneContact findContactByKey(String key) {
        PhoneContact result = (PhoneContact) contactsById.get(key);
        String stripped = StringUtils.stripNumber(key);
        if (result != null) return result;
        String ccStr = "" + countryCode;
        String altKey = null;
        // Example: with country code 44, if stripNumber gives 447700 then altKey is 7700, and if
        // it gives 7700 then altKey is 447700.
        if (stripped.startsWith(ccStr)) {
            altKey = stripped.substring(ccStr.length());
        } else {
            altKey = ccStr + stripped;
        }
        result = (PhoneContact) contactsById.get(altKey);
        return result;
    }

    public static void removeContact(PhoneContact contact) {
        synchronized (contactsById) {
            contactsById.remove(contact.name);
            // Only member contacts are kept for telling the server. Others are just
            // dropped.
            if (contact.isMember()) {
                removedContacts.put(contact.name, contact);
            }
        }
    }

    public static void updateSyncMode() {
        // Only an interval of 4 is changed, and it becomes 2.
        if (SyncClient.pollIntervalSec == 4) {
            SyncClient.pollIntervalSec = 2;
        }
    }

    public static void updatePollInterval() {
        if (activeTask != null) {
            // 7 while a conversation is open, 30 otherwise. The poll is rescheduled only when the
            // value changes.
            int interval = 30;
            if (AlertManager.isThreadOpen()) {
                interval = 7;
            }
            if (SyncClient.pollIntervalSec != interval) {
                SyncClient.pollIntervalSec = interval;
                activeTask.schedulePoll();
            }
        }
    }

    public static synchronized void markContactsLoaded() {
        contactsLoaded = true;
        tryFinishInit();
    }

    public static synchronized void markProfileLoaded() {
        profileLoaded = true;
        tryFinishInit();
    }

    private static synchronized void tryFinishInit() {
        // Synchronized on the class like both markers, so the verifying auth is sent once per
        // login round even when both loads finish at the same time.
        if (contactsLoaded && profileLoaded && !syncFinished) {
            syncFinished = true;
            sendAuth(true);
        }
    }
}
