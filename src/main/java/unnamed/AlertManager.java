/*
 * Shows the app's pop-up alerts and turns call, contact, message, thread and connection events
 * into changes on the home screen. Static fields hold the state these calls share: currentAlert
 * for the call alerts, progressAlert with detailsPending for the pending dialog, and
 * inactivityAlert for the warning that mode changes close. A caller fills savedContact,
 * isNewContact and blocked before showSaveResult reads them. Only one call alert is kept at a
 * time, because each show method first dismisses the previous one. Thread methods scan the
 * HomeScreen items for the first ChatScreen whose chat equals the given conversation, and incoming
 * messages are filtered, rewritten and deduplicated before they reach the inbox panel.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Enumeration;
import java.util.Vector;

public class AlertManager {
    /**
     * Set by showPendingDialog and showDetailsPending; only dismissPending closes and nulls it.
     */
    private static AlertBox progressAlert;
    /**
     * True only from showDetailsPending until the next dismissPending or onDetailsReceived.
     */
    public static boolean detailsPending;
    /**
     * Set by showInactivityWarning; onModeChanged closes and clears it on a change to mode 0 or 4.
     */
    private static AlertBox inactivityAlert = null;
    /**
     * The call alert from the show methods below; replaced on each show and cleared by
     * dismissAlert.
     */
    private static AlertBox currentAlert;
    /**
     * Set once by onModeChanged and never cleared in this class.
     */
    private static boolean memberSearchOffered;

    /**
     * Input for showSaveResult, which reads savedContact and clears it; isNewContact and blocked
     * keep their values afterwards.
     */
    public static PhoneContact savedContact;
    public static boolean isNewContact;
    public static boolean blocked;

    public static void showCallSetup(String callee, boolean free) {
        dismissAlert();
        String header = free ? Messages.formatMessage(4302, callee) : Messages.formatMessage(4304, callee);
        currentAlert = AlertBox.createSimpleAlert(Messages.getMenuItem(2208), header + "\n" + Messages.getMenuItem(4303), -1, -1, null, 0);
        currentAlert.autoClose = true;
        currentAlert.markClosed(false);
        currentAlert.startTimeout(30, null, null);
    }

    /**
     * Same pattern as showCallSetup, with messages 4314 and 4315 and a 30 second timeout.
     */
    public static void showCallRequested(String callee) {
        dismissAlert();
        currentAlert = AlertBox.createSimpleAlert(Messages.getMenuItem(2208), Messages.formatMessage(4314, callee) + "\n" + Messages.getMenuItem(4315), -1, -1, null, 0);
        currentAlert.autoClose = true;
        currentAlert.markClosed(false);
        currentAlert.startTimeout(30, null, null);
    }

    /**
     * Same pattern with messages 4307 and 4306, but the alert closes after only 3 seconds.
     */
    public static void showPhoneCall(String number) {
        dismissAlert();
        String msg = Messages.formatMessage(4307, number) + "\n" + Messages.getMenuItem(4306);
        currentAlert = AlertBox.createSimpleAlert(Messages.getMenuItem(2208), msg, -1, -1, null, 0);
        currentAlert.autoClose = true;
        currentAlert.markClosed(false);
        currentAlert.startTimeout(3, null, null);
    }

    /**
     * Affects only the tracked call alert; does nothing when none is shown.
     */
    public static void restartAlertTimeout(int seconds) {
        if (currentAlert != null) {
            currentAlert.startTimeout(seconds, null, null);
        }
    }

    /**
     * Clears the reference after closing, so a second call does nothing and the next show starts
     * fresh.
     */
    public static void dismissAlert() {
        if (currentAlert != null) {
            currentAlert.close(false);
            currentAlert = null;
        }
    }

    /**
     * The toast is not stored in any field, so dismissAlert cannot close it.
     */
    public static void showToast(String text) {
        AlertBox.createSimpleAlert(null, text, -1, -1, null, 2);
    }

    public static void showProfileForm(Screen parent) {
        parent.getRoot().attachToParent(new ProfileForm(parent));
    }

    public static void deleteMessage(ListItem item) {
        deleteMessages(new Object[]{item});
    }

    /**
     * When connected, each item's id is collected and its save slot is freed, and then all ids go
     * out in one deleteEntries batch. When offline, the item is instead marked readOnly and saved
     * locally.
     */
    public static void deleteMessages(Object[] items) {
        final int threshold = 20;
        // Read before the loop, so it reflects the map size before this deletion; true only at
        // exactly 20 entries.
        boolean clearAll = SyncManager.contactsByKey.size() == threshold;
        Vector idsToDelete = new Vector();
        // Every element must be a ListItem; any other element type throws ClassCastException
        // partway through, after earlier items were already removed from the inbox panel.
        for (int i = 0; i < items.length; i++) {
            ListItem item = (ListItem) items[i];
            HomeScreen.getInboxPanel().removeEntry(item);
            if (PlatformSupport.isConnected()) {
                idsToDelete.addElement(item.comment);
                SaveStore.removeSlot((short) item.slotId);
            } else {
                item.readOnly = true;
                AccountStore.saveItem(item);
            }
        }
        // Offline runs leave the vector empty, so no batch is sent.
        if (idsToDelete.size() != 0) {
            SyncManager.deleteEntries(idsToDelete);
        }
        // The value sent is 20 minus the current map size plus one; for example, 18 entries left
        // gives 3.
        if (clearAll && PlatformSupport.isConnected()) {
            SyncManager.sendIntPair(SyncManager.maxContactId, (threshold - SyncManager.contactsByKey.size()) + 1, true);
        }
    }

    /**
     * Returns false and leaves the screen unchanged when no bubble's chat equals the conversation.
     * Otherwise the result of removeItem is returned, and refresh runs only when it is true.
     */
    public static boolean removeThread(Conversation conversation) {
        boolean removed = false;
        Screen replacement = null;
        for (int i = 0; i < HomeScreen.getInstance().getItemCount(); i++) {
            Screen item = HomeScreen.getInstance().getItem(i);
            if ((item instanceof ChatScreen) && ((ChatScreen) item).getChat() != null && ((ChatScreen) item).getChat().equals(conversation)) {
                HomeScreen.getInstance().selectTab(i, false, -1);
                // Prefers the previous bubble as the new selection, then the next one, then the
                // accounts panel. At index 0 this asks for item -1, so getItem must cope with that
                // index.
                if (HomeScreen.getInstance().getItem(i - 1) instanceof ChatScreen) {
                    replacement = HomeScreen.getInstance().getItem(i - 1);
                } else if (HomeScreen.getInstance().getItemCount() > i + 1 && (HomeScreen.getInstance().getItem(i + 1) instanceof ChatScreen)) {
                    replacement = HomeScreen.getInstance().getItem(i + 1);
                }
                if (replacement == null) {
                    replacement = HomeScreen.getAccountsPanel();
                }
                // The replacement panel is selected before the bubble is removed from the list.
                HomeScreen.getInstance().selectPanel(replacement);
                removed = HomeScreen.getInstance().removeItem((ChatScreen) item);
                break;
            }
        }
        if (removed) {
            HomeScreen.getInstance().refresh();
        }
        return removed;
    }

    /**
     * created is set when an existing bubble matches; in that case bubbleAdded takes markUpdated's
     * result. Otherwise a new ChatScreen is added with the account's online and offline images,
     * and bubbleAdded is true.
     */
    public static boolean addOrSelectThread(Conversation conversation) {
        boolean bubbleAdded = false;
        boolean created = false;
        int index = -1;
        for (int i = 0; i < HomeScreen.getInstance().getItemCount(); i++) {
            Screen listItem = HomeScreen.getInstance().getItem(i);
            // A thread matches by conversation equality, and only the first matching bubble counts.
            if ((listItem instanceof ChatScreen) && ((ChatScreen) listItem).getChat() != null && ((ChatScreen) listItem).getChat().equals(conversation)) {
                index = i;
                created = true;
                bubbleAdded = ((ChatScreen) listItem).markUpdated();
                break;
            }
        }
        if (!created) {
            ChatScreen bubble = new ChatScreen(HomeScreen.getInstance(), conversation);
            index = HomeScreen.getInstance().addItem(bubble.getText(), conversation.account.getOnlineImageId(), conversation.account.getOfflineImageId(), bubble);
            bubbleAdded = true;
        }
        // If there is no index, or the bubble is already selected while the app is not paused, the
        // view is only refreshed. Otherwise its tab is selected and the user is notified by
        // vibration and backlight when bit 7 of slot 10 is set, and by the message ringtone when
        // it is not.
        if (index <= -1 || (HomeScreen.getInstance().isSelected(index) && !App.getInstance().isPaused())) {
            if (bubbleAdded) {
                HomeScreen.getInstance().refresh();
            }
        } else {
            HomeScreen.getInstance().selectTab(index, true, -1);
            if (SaveStore.getBitFlag((short) 10, (byte) 7)) {
                DalsaTix.vibrate(2000);
                DalsaTix.flashBacklight(2000);
            } else {
                SyncManager.playMidi("/ringtone/message.mid", 1);
            }
        }
        return bubbleAdded;
    }

    /**
     * True once the contact count reaches the phone book maximum. For example, with a maximum of
     * 100 and 100 contacts, the alert shows "100" and the method returns true.
     */
    public static boolean showLimitReached() {
        if (SyncManager.contactsById.size() >= PhoneBookStore.getMaxEntries()) {
            AlertBox.createSimpleAlert(Messages.getMenuItem(2224), Messages.formatMessage(4209, Integer.toString(PhoneBookStore.getMaxEntries())), -1, -1, null, 0);
            return true;
        }
        return false;
    }

    public static void showSaveResult() {
        // savedContact is cleared before anything is shown, so each save is reported at most once.
        PhoneContact contact = savedContact;
        savedContact = null;
        if (contact == null) {
            return;
        }
        // An edited contact gets text 2135 when its member state equals the blocked state.
        // A new contact gets: blocked first, then non-members with a detail view, then
        // a generic fallback.
        if (!isNewContact && contact.isMember() == blocked) {
            AlertBox.createSimpleAlert(null, Messages.getMenuItem(2135), -1, -1, null, 0).startTimeout(5, null, null);
        } else if (isNewContact && blocked) {
            AlertBox.createSimpleAlert(null, Messages.getMenuItem(2134), -1, -1, null, 0).startTimeout(5, null, null);
        } else if (isNewContact && !contact.isMember()) {
            String text = contact.getResolvedName();
            // Without a phone number, a plain alert times out after 5 seconds. With a phone number, an icon alert
            // is shown instead that offers a deferred action on that phone number and has no timeout.
            if (StringUtils.isEmpty(contact.getPhoneNumber())) {
                if (!StringUtils.isEmpty(contact.getSecondNumber())) {
                    text = text + "\n" + Messages.getMenuItem(4310) + ": " + contact.getSecondNumber();
                }
                if (!StringUtils.isEmpty(contact.getThirdNumber())) {
                    text = text + "\n" + Messages.getMenuItem(4311) + ": " + contact.getThirdNumber();
                }
                AlertBox.createSimpleAlert(Messages.getMenuItem(2134), text, -1, -1, null, 0).startTimeout(5, null, null);
            } else {
                text = text + "\n" + Messages.getMenuItem(4309) + ": " + contact.getPhoneNumber();
                if (!StringUtils.isEmpty(contact.getSecondNumber())) {
                    text = text + "\n" + Messages.getMenuItem(4310) + ": " + contact.getSecondNumber();
                }
                if (!StringUtils.isEmpty(contact.getThirdNumber())) {
                    text = text + "\n" + Messages.getMenuItem(4311) + ": " + contact.getThirdNumber();
                }
                text = text + "\n" + Messages.getMenuItem(3022);
                AlertBox.createIconAlert(Messages.getMenuItem(2134), text, 1034, 1035, new DeferredAction(21, contact.getPhoneNumber()), 3);
            }
        } else {
            // Fallback: the title is 2134 for a new contact and 2135 for an edited one, and the
            // name gets the number in parentheses, as "name (number)", when one exists.
            String name = contact.getResolvedName();
            String title = isNewContact ? Messages.getMenuItem(2134) : Messages.getMenuItem(2135);
            if (!StringUtils.isEmpty(contact.getPhoneNumber())) {
                name = name + " (" + contact.getPhoneNumber() + ")";
            }
            AlertBox.createSimpleAlert(title, name + "\n" + Messages.formatMessage(3313, contact.getResolvedName()), -1, -1, null, 0).startTimeout(5, null, null);
        }
    }

    public static void showUpdateNotice(String heading, String contextReference, boolean required) {
        // A non-null heading becomes its own first line.
        String prefix = heading != null ? heading + "\n" : "";
        // The variant and the buttons depend on the device. Only the optional-update alerts carry
        // the context reference into the deferred action.
        if (DeviceProfile.hasExtendedAlerts()) {
            String text = prefix + Messages.getMenuItem(1121);
            // Optional updates use title 3020 and required updates use title 3021, in both
            // variants.
            if (!required) {
                AlertBox.createIconAlert(Messages.getMenuItem(3020), text, 1034, 1035, new DeferredAction(15, contextReference), 3);
            } else {
                AlertBox.createIconAlert(Messages.getMenuItem(3021), text, 1034, 1000, new DeferredAction(15, null), 3);
            }
        } else {
            String text = prefix + Messages.getMenuItem(1120);
            if (!required) {
                AlertBox.createIconAlert(Messages.getMenuItem(3020), text, 1035, 1000, new DeferredAction(15, contextReference), 2);
            } else {
                AlertBox.createSimpleAlert(Messages.getMenuItem(3021), text, 1000, -1, new DeferredAction(15, null), 2);
            }
        }
    }

    public static void showPendingDialog(String text, PhoneContact contact, boolean showTitle) {
        // Because dismissPending always nulls progressAlert, the null check below always passes.
        // dismissPending also clears detailsPending.
        dismissPending();
        if (progressAlert == null) {
            // Title 2010 is shown only when showTitle is set; action 37 carries the contact.
            progressAlert = AlertBox.createAlert(showTitle ? Messages.getMenuItem(2010) : null, text, 1034, -1, new DeferredAction(37, contact), 3, -1, -1);
        }
    }

    public static void onDetailsReceived(PhoneContact contact, String extra, String statusText, String location) {
        // The details show only if showDetailsPending armed detailsPending. The flag is then cleared
        // either way, so one answer shows them at most once.
        if (detailsPending) {
            dismissPending();
            HomeScreen.getContactsPanel().showDetails(contact, true, extra, statusText, location);
        }
        detailsPending = false;
    }

    public static void showDetailsPending(String text, PhoneContact contact) {
        dismissPending();
        // Replaces any open pending dialog. detailsPending is set after dismissPending, because
        // dismissPending resets it.
        progressAlert = AlertBox.createAlertOriented(null, text, 1035, -1, new DeferredAction(48, null),
                3, -1);
        detailsPending = true;
    }

    /**
     * Always resets detailsPending, even when no dialog is open.
     */
    public static void dismissPending() {
        if (progressAlert != null) {
            progressAlert.close(false);
            progressAlert = null;
        }
        detailsPending = false;
    }

    public static void showSignedOut(Account account) {
        // The service index of the account's type is passed with the alert, and action 8 carries
        // the account.
        int index = Account.serviceIndexOf(account.serviceType);
        // The message combines the status description for the service type with the account's
        // label.
        String msg = Messages.formatMessage(3096, SyncManager.describeStatus(account.serviceType), account.info.resolveLabel());
        AlertBox.createAlertOriented(Messages.getMenuItem(2127), msg, 1034, 1035, new DeferredAction(8, account), 3, index);
    }

    /**
     * The result is applied to the accounts panel first. Then each of the account's conversations
     * that has the result as a participant gets its bubble status updated, and the boolean results
     * are ignored.
     */
    public static void handleResult(Account account, ContactEntry result) {
        HomeScreen.getAccountsPanel().applyResult(account, result);
        Conversation[] conversations = account.getConversations();
        for (int i = 0; i < conversations.length; i++) {
            if (conversations[i].hasParticipant(result)) {
                findThreadResult(conversations[i], result);
            }
        }
    }

    public static void showUnknownBuddy(String buddy, String serviceType) {
        // serviceType must parse as a byte (-128..127), otherwise NumberFormatException is thrown
        // before any alert appears.
        String statusText = SyncManager.describeStatus(Byte.parseByte(serviceType));
        String text = Messages.formatMessage(3095, buddy, statusText);
        AlertBox.createIconAlert(Messages.getMenuItem(2132), text, 1034, -1, null, 2);
    }

    public static void showDetails(String details, Account account) {
        // Action 2 carries the account.
        AlertBox.createIconAlert(Messages.getMenuItem(2009), details, 1063, 1035, new DeferredAction(2, account), 2);
    }

    /**
     * Public entry to findThreadResult; its boolean result is dropped.
     */
    public static void checkThread(Conversation conversation, ContactEntry contactEntry) {
        findThreadResult(conversation, contactEntry);
    }

    /**
     * Returns updateStatus of the first bubble whose chat equals the conversation, or false when
     * no bubble matches.
     */
    private static boolean findThreadResult(Conversation conversation, ContactEntry contactEntry) {
        boolean found = false;
        for (int i = 0; i < HomeScreen.getInstance().getItemCount(); i++) {
            Screen listItem = HomeScreen.getInstance().getItem(i);
            if ((listItem instanceof ChatScreen) && ((ChatScreen) listItem).getChat() != null && ((ChatScreen) listItem).getChat().equals(conversation)) {
                found = ((ChatScreen) listItem).updateStatus();
                break;
            }
        }
        return found;
    }

    public static boolean isThreadOpen() {
        // True only when the selected home item is a chat bubble.
        return HomeScreen.getInstance().getSelectedItem() instanceof ChatScreen;
    }

    /**
     * Runs only while flag bit 0 of slot 11 is clear, no dispatcher run or import offer is active,
     * and there are no contacts.
     */
    public static void maybeOfferImport() {
        if (!SaveStore.getBitFlag((short) 11, (byte) 0) && !EventDispatcher.isRunning() && !EventDispatcher.isImportOffered()
                && SyncManager.contactsById.size() == 0) {
            // The flag is set whether or not the form is shown next, so once it is set, later
            // calls do nothing.
            SaveStore.setBitFlag((short) 11, (byte) 0, true);
            if (SyncManager.isLoaded()) {
                HomeScreen.getContactsPanel().showImportForm(true);
            }
        }
    }

    /**
     * An unchanged mode returns at once, and a change in connectedness closes the open menu.
     */
    public static void onModeChanged(int oldMode, int newMode) {
        if (oldMode == newMode) {
            return;
        }
        if (PlatformSupport.isConnectedState(oldMode) != PlatformSupport.isConnectedState(newMode)) {
            App.getInstance().closeMenu(false);
        }
        switch (newMode) {
            case 0:
                // Unless the old mode was inactive, the home screen is put on top, or the current
                // screen's commands are removed if SyncManager holds a callback for it.
                if (!PlatformSupport.isInactiveState(oldMode)) {
                    Object callback = DalsaTix.getCurrentScreen();
                    if (!SyncManager.hasCallback(callback)) {
                        App.getInstance().setTopElement(HomeScreen.getInstance());
                    } else {
                        DalsaTix.removeCommands(callback, SyncManager.getCallbackArgs(callback));
                    }
                }
                DalsaTix.isSupportedFeature(3);
                StatusBar.setMode(3);
                if (inactivityAlert != null) {
                    inactivityAlert.close(false);
                    inactivityAlert = null;
                }
                // Leaving a connected state clears online on every contact that has
                // flag bit 16.
                if (PlatformSupport.isConnectedState(oldMode)) {
                    // A null vector is treated as empty.
                    Vector onlineContacts = SyncManager.getContactsByFlags(16);
                    for (int j = 0; onlineContacts != null && j < onlineContacts.size(); j++) {
                        ((PhoneContact) onlineContacts.elementAt(j)).online = false;
                    }
                }
                HomeScreen.getInstance().refresh();
                return;
            case 1:
                break;
            case 2:
            case 3:
                // Coming from an inactive mode, the status bar returns to mode 0.
                if (PlatformSupport.isInactiveState(oldMode)) {
                    StatusBar.setMode(0);
                    return;
                }
                break;
            case 4:
                if (inactivityAlert != null) {
                    inactivityAlert.close(false);
                    inactivityAlert = null;
                }
                Object callback = DalsaTix.getCurrentScreen();
                StatusBar.setMode(1); // SHOWING_CHECKING
                // The actions below run only when the old mode was not connected; otherwise case 4
                // does nothing more.
                if (!PlatformSupport.isConnectedState(oldMode)) {
                    DalsaTix.isSupportedFeature(1);
                    if (!SyncManager.hasCallback(callback)) {
                        App.getInstance().setTopElement(HomeScreen.getInstance());
                        // The delayed event is scheduled at most once per process, because
                        // memberSearchOffered is never reset.
                        if (SaveStore.getBitFlag((short) 10, (byte) 2) && !memberSearchOffered) {
                            memberSearchOffered = true;
                            // Job 28 is scheduled 10000 ms, that is 10 seconds, ahead.
                            EventDispatcher.scheduleJob(28, 10000L, null);
                        }
                    } else {
                        DalsaTix.addCommands(callback, SyncManager.getCallbackArgs(callback));
                    }
                    return;
                }
                return;
            case 6:
                return;
            default:
                // Any other mode, including 5 and 7 and above, shows status bar mode 3.
                DalsaTix.isSupportedFeature(3);
                StatusBar.setMode(3);
                return;
        }
        // Reached only for new modes 1, 2 and 3.
        if (PlatformSupport.isInactiveState(oldMode)) {
            StatusBar.setMode(0);
        }
    }

    public static void notifyMessage(ListItem item, boolean valid, boolean inboxFull) {
        boolean modified = false;
        int placeholder;
        // mimeType is used here as the sender's number for the contact lookup and the duplicate
        // check.
        if (!StringUtils.isEmpty(item.mimeType)) {
            PhoneContact contact = SyncManager.findContactByNumber(item.mimeType);
            // A message from a member is deleted and not displayed,
            // with no alert.
            if (contact != null && contact.isMember()) {
                deleteMessages(new Object[]{item});
                return;
            }
            if (StringUtils.isEmpty(item.description)) {
                placeholder = -1;
            } else {
                // For example, "Hi###\nWelcome" keeps "Hi" for a known contact and "Welcome" for
                // an unknown sender.
                placeholder = item.description.indexOf("###\n");
            }
            // Text before the marker is kept for known contacts, text after it for unknown senders
            if (placeholder > -1) {
                if (contact != null) {
                    item.description = item.description.substring(0, placeholder);
                    modified = true;
                } else {
                    item.description = item.description.substring(placeholder + "###\n".length());
                    modified = true;
                }
            }
            if (contact != null) {
                if (!StringUtils.isEmpty(item.description)) {
                    placeholder = item.description.indexOf("%name%");
                } else {
                    placeholder = -1;
                }
                if (placeholder != -1) {
                    item.description = StringUtils.replace(item.description, "%name%", contact.getResolvedName());
                    modified = true;
                }
                if (!StringUtils.isEmpty(item.description)) {
                    // The check runs a second time, and the text changes again only if "%name%"
                    // still appears after the first replacement.
                    placeholder = item.description.indexOf("%name%");
                } else {
                    placeholder = -1;
                }
                if (placeholder != -1) {
                    item.description = StringUtils.replace(item.description, "%name%", contact.getResolvedName());
                    modified = true;
                }
            }
            // The item is saved only when its description was rewritten.
            if (modified) {
                AccountStore.saveItem(item);
            }
            // Holds the map lock while iterating, so the enumeration sees no concurrent changes.
            // deleteMessage removes the older item with a matching number, and only the first match
            // is handled.
            synchronized (SyncManager.contactsByKey) {
                Enumeration allItems = SyncManager.contactsByKey.elements();
                while (allItems.hasMoreElements()) {
                    ListItem other = (ListItem) allItems.nextElement();
                    if (other != item && !StringUtils.isEmpty(other.mimeType)
                            && StringUtils.numbersMatch(other.mimeType, item.mimeType, SyncManager.countryCode + "")) {
                        deleteMessage(other);
                        // If the message screen shows the removed item, it is switched to the new
                        // one.
                        if (HomeScreen.getInboxPanel().getMessageScreen() != null && HomeScreen.getInboxPanel().getMessageScreen().getRequest() == other) {
                            HomeScreen.getInboxPanel().getMessageScreen().setRequest(item);
                        }
                        break;
                    }
                }
            }
        } else if (item.hidden && !HomeScreen.getContactsPanel().showsHidden()) {
            deleteMessages(new Object[]{item});
            return;
        }
        // Folder items arrive without vibration or a ringtone, but are still added to the inbox.
        if (!item.isFolder) {
            if (SaveStore.getBitFlag((short) 10, (byte) 7)) {
                DalsaTix.vibrate(2000);
                DalsaTix.flashBacklight(2000);
            } else {
                SyncManager.playMidi("/ringtone/message.mid", 1);
            }
        }
        HomeScreen.getInboxPanel().addMessage(item, valid, inboxFull);
    }

    public static void showInactivityWarning() {
        // The vibration and backlight run for 1000 ms here, against 2000 ms for new messages.
        if (SaveStore.getBitFlag((short) 10, (byte) 7)) {
            DalsaTix.vibrate(1000);
            DalsaTix.flashBacklight(1000);
        } else {
            SyncManager.playMidi("/ringtone/message.mid", 1);
        }
        // The shown minutes are text only. The alert itself always closes after 20 seconds.
        String minutes = PlatformSupport.loginRequired ? "60" : "30";
        // Kept in inactivityAlert so that onModeChanged can close it.
        inactivityAlert = AlertBox.createSimpleAlert(Messages.getMenuItem(1126), Messages.formatMessage(4107, minutes), -1, -1, null, 0);
        inactivityAlert.startTimeout(20, null, null);
    }

    public static void showDisclaimer() {
        // The parts are joined into parts[0] with newlines, which changes the array; for example
        // {"a","b","c"} gives "a\nb\nc". An empty array throws ArrayIndexOutOfBoundsException.
        String[] parts = Messages.loadDisclaimer();
        for (int i = 1; i < parts.length; i++) {
            parts[0] = parts[0] + "\n" + parts[i];
        }
        // Two buttons, 1034 and 1000, with form id 31.
        FormDialogs.showMessageForm(new int[]{1034, 1000}, Messages.getMenuItem(2008), parts[0], 31, new Object[]{null});
    }

    public static void showSignInHelp() {
        // Joined the same way as in showDisclaimer, but with the single button 1034 and form id
        // 34.
        String[] parts = Messages.loadSignInHelp();
        for (int i = 1; i < parts.length; i++) {
            parts[0] = parts[0] + "\n" + parts[i];
        }
        FormDialogs.showMessageForm(new int[]{1034}, Messages.getMenuItem(2007), parts[0], 34, new Object[]{null});
    }

    /**
     * Stores of an older installation were found; start-up goes on after this notice.
     */
    public static void showStoreWarning() {
        // Not stored in any field, so dismissAlert cannot close it.
        AlertBox.createSimpleAlert(Messages.getMessage(3045), Messages.getMenuItem(4303), -1, -1, null, 2);
    }

    public static void showHelp() {
        // No title and a single button; it uses form id 31, the same as the disclaimer.
        FormDialogs.showMessageForm(new int[]{1000}, null, Messages.getMenuItem(4317), 31, new Object[]{null});
    }
}
