/*
 * Builds a modal list for one inbox request and routes its keys to actions on that request. The
 * constructor picks key bindings and the default shortcutKey from which request fields are set,
 * then buildRows fills the text rows. handleKey sends each key to a closing, lookup, text-box or
 * add action. The 1039 path stores an alert and moves state to MODE_DELETE_ONE. consumeIfWaiting
 * and resetState read that state and clear it, so a pending confirmation intercepts the next key.
 */
package unnamed;

import java.util.Vector;

/**
 * Modal list that shows one incoming request and, on confirm, runs one of three actions picked by
 * which field is set: subtitle adds a contact, mimeType adds the sender's number, hidden closes a session.
 */
public class InboxMessageScreen extends MenuList {
    private ListItem request;
    private int state = InboxScreen.MODE_NONE;
    private AlertBox confirmAlert;
    private Object[] options;

    public InboxMessageScreen(Screen parent, ListItem content) {
        super(parent, null);
        this.request = content;
        // A request with a subtitle gets only the 1034/1035 pair, and 1034 is the default key.
        if (!StringUtils.isEmpty(this.request.subtitle)) {
            this.addBindings(1034, 1035);
            this.shortcutKey = 1034;
        } else {
            // Without a subtitle, 1005 and 1039 are always bound, and further bindings depend on
            // mimeType and hidden.
            this.addBindings(-1, 1005);
            this.addBindings(-1, 1039);
            if(StringUtils.isEmpty(this.request.mimeType) && !this.request.hidden) {
                if(!StringUtils.isEmpty(this.request.name) && SyncManager.contactsEnabled &&
                        StringUtils.isEmpty(this.request.subtitle) && StringUtils.isEmpty(this.request.mimeType) && !this.request.hidden) {
                    this.addBindings(1027, -1);
                    this.shortcutKey = 1034;
                }

                // When both this and the 1027 block apply, this block runs last, so shortcutKey
                // ends as 1043 rather than 1034.
                if(!StringUtils.isEmpty(ListItem.titleOrNull(content)) &&
                        StringUtils.isEmpty(this.request.subtitle) && StringUtils.isEmpty(this.request.mimeType) && !this.request.hidden) {
                    this.addPrimaryBinding(1043);
                    this.shortcutKey = 1043;
                }
            } else {
                this.addBindings(1034, -1);
                this.shortcutKey = 1034;
            }

            // If no branch above picked a key, the shortcut falls back to 1005.
            if(this.shortcutKey == -1) this.shortcutKey = 1005;
        }

        this.buildRows();
    }

    /**
     * Empties the list from the end so buildRows can rebuild it without
     * duplicating labels.
     */
    private void clearItems() {
        while(0 < this.getItemCount())
            this.removeItem(this.getItemCount() - 1);
    }

    private void buildRows() {
        // buildRows may run on a list that already has rows, so it clears them first.
        this.clearItems();
        String title = StringUtils.isEmpty(this.request.displayName)?this.request.name:this.request.displayName;
        // The sender row shows displayName, then name, then mimeType. If all three are empty, no
        // sender row is added.
        if(!StringUtils.isEmpty(title)) FormBuilder.addStringItem(this, Messages.getMenuItem(1019) + ": " + title);
        else if(!StringUtils.isEmpty(this.request.mimeType)) FormBuilder.addStringItem(this, Messages.getMenuItem(1019) + ": " + this.request.mimeType);

        // The time row is formatted from sortOrder through formatTime.
        FormBuilder.addStringItem(this, Messages.formatMessage(3100, this.formatTime(this.request.sortOrder)));
        if(!StringUtils.isEmpty(this.request.subtitle)) {
            // Row and checkbox text prefer iconPath over the subtitle.
            title = StringUtils.isEmpty(this.request.iconPath)? this.request.subtitle : this.request.iconPath;
            FormBuilder.addStringItem(this, Messages.formatMessage(3028, title));
            // Two checkboxes are added: the first starts checked and the second unchecked.
            // addContact later reads options[0].
            this.options = new Object[]{FormBuilder.addCheckBoxItem(this, Messages.formatMessage(3029, title), true, true), FormBuilder.addCheckBoxItem(this, Messages.formatMessage(3030, title), false, true)};
        } else {
            // A request without a subtitle shows its description instead of the checkboxes.
            FormBuilder.addStringItem(this, this.request.description);
        }

    }

    public boolean handleKey(int key) {
        switch(key) {
            case 1005:
            case 1035:
                // Both keys just close the screen without acting on the request.
                this.activateLinkedTarget();
                return true;
            case 1027:
                PhoneContact contact = (PhoneContact)SyncManager.contactsById.get(this.request.name);
                // Passes byte 1 only when the named contact is known, online and a member.
                // Otherwise it passes 2, including when the contact is absent.
                boolean flag = contact != null && contact.online && contact.isMember();
                SyncManager.requestContact(this.request.name, this.request.displayName, null, (byte)1, flag? (byte)1:(byte)2, false);
                return true;
            case 1034:
                // While the confirmation from 1039 is pending, state is MODE_DELETE_ONE and 1034 falls
                // through to default, where consumeIfWaiting handles it instead.
                if(this.state == InboxScreen.MODE_NONE) {
                    if(!StringUtils.isEmpty(this.request.subtitle)) {
                        this.addContact();
                    } else if(!StringUtils.isEmpty(this.request.mimeType)) {
                        this.addSender();
                    } else if(this.request.hidden) {
                        this.closeSession();
                    }

                    // Runs after whichever action ran, even if none of the three fields was set.
                    // closeSession and addSender may already have activated it.
                    this.activateLinkedTarget();
                    return true;
                }
            default:
                // default returns, so it never falls into the 1039 case below it.
                return this.consumeIfWaiting(key)?true:super.handleKey(key);
            case 1039:
                // Sets MODE_DELETE_ONE so the next key is routed through consumeIfWaiting.
                this.confirmAlert = AlertBox.createSimpleAlertFromResources(2123, 4101, 1034, 1035, this, 3);
                this.state = InboxScreen.MODE_DELETE_ONE;
                return true;
            case 1043:
                String title = ListItem.titleOrNull(this.request);
                // An empty title makes 1043 a no-op that still reports the key as handled.
                if(StringUtils.isEmpty(title)) return true;
                else {
                    MenuList menu = (MenuList)FormDialogs.showTextBox(new int[]{1053, 1035, 1058}, Messages.formatMessage(2126, InboxScreen.getPageTitle(this.request)), null, 400, 32, new Object[]{null, title, new Byte((byte)0), this});
                    // The 1058 no-refresh key is added only if the dialog came back as a non-null
                    // MenuList.
                    if(menu != null) menu.addNoRefreshKeys(new int[]{1058});
                    return true;
                }
        }
    }

    private void closeSession() {
        // The screen closes before the message is deleted.
        this.activateLinkedTarget();
        AlertManager.deleteMessage(this.request);
        // Deletes the message a second time only when the contacts panel needs no refresh; otherwise it
        // switches to that panel.
        if(!HomeScreen.getContactsPanel().needsRefresh()) AlertManager.deleteMessages(new Object[]{this.request});
        else {
            HomeScreen.getInstance().selectPanel(HomeScreen.getContactsPanel());
            HomeScreen.getContactsPanel().setSelectionMode(false);
        }
    }

    private void addSender() {
        // The sender number is stored in mimeType, and the lookup goes by that number.
        PhoneContact contact = SyncManager.findContactByNumber(this.request.mimeType);
        if(contact != null) {
            if(contact.isMember())
            {
                // An existing member only triggers a notice that times out after 5, and the
                // request is deleted.
                AlertBox.createSimpleAlert(null, Messages.formatMessage(3313, contact.getResolvedName()), -1, -1, null, 0).startTimeout(5, null, null);
                AlertManager.deleteMessage(this.request);
            } else if(SyncManager.contactsById.size() >= PhoneBookStore.getMaxEntries()) {
                AlertBox.createSimpleAlert(Messages.getMenuItem(2224), Messages.formatMessage(4209, Integer.toString(PhoneBookStore.getMaxEntries())), -1, -1, null, 0);
            } else {
                this.activateLinkedTarget();
                // The number goes out as a one-element Vector.
                Vector numbers = new Vector();
                numbers.addElement(contact.getPhoneNumber());
                SyncManager.sendContactList(numbers, null);
                AlertManager.deleteMessage(this.request);
            }
        } else {
            // The target is read before activateLinkedTarget so the new edit form can be attached
            // to it, prefilled with the number.
            Screen display = this.linkedTarget;
            this.activateLinkedTarget();
            ContactEditForm form = ContactEditForm.create(display, null);
            display.attachToParent(form);
            form.setNumber(this.request.mimeType);
            AlertManager.deleteMessage(this.request);
        }
    }

    private void addContact() {
        // The first option is the accept choice; if it is not selected, the message is only deleted
        // without adding anything.
        if(FormBuilder.isItemChecked(this.options[0])) {
            PhoneContact contact = (PhoneContact)SyncManager.contactsById.get(this.request.subtitle);
            if(contact != null) {
                // The notice falls back to the raw name when the resolved name is blank.
                AlertBox.createSimpleAlert("", Messages.formatMessage(3313, StringUtils.isBlank(contact.getResolvedName())?contact.name:contact.getResolvedName()), -1, -1, null, 0).startTimeout(5, null, null);
                AlertManager.deleteMessage(this.request);
            } else if(SyncManager.contactsById.size() >= PhoneBookStore.getMaxEntries()) {
                AlertBox.createSimpleAlert(Messages.getMenuItem(2224), Messages.formatMessage(4209, Integer.toString(PhoneBookStore.getMaxEntries())), -1, -1, null, 0);
            } else {
                // Builds a new member contact named by the subtitle, registers it in the map and
                // the contacts panel, then saves it.
                PhoneContact group = new PhoneContact();
                group.setName(this.request.subtitle);
                group.setNames(!StringUtils.isEmpty(this.request.iconPath)?this.request.iconPath:this.request.subtitle, null);
                group.setMember(true);
                SyncManager.contactsById.put(group.name, group);
                HomeScreen.getContactsPanel().addContact(group, true);
                // With the platform active, the contact is sent. Otherwise it is marked type 1 and
                // given the current time in whole seconds as its level; for example, 123456789 ms
                // becomes 123456.
                if(PlatformSupport.isActive()) {
                    SyncManager.sendObjects(group, (byte)1);
                } else {
                    group.setType((byte)1);
                    group.setLevel((int)(System.currentTimeMillis() / 1000L));
                }

                // The entry is saved and the request deleted on both platform paths.
                PhoneBookStore.saveEntry(group);
                AlertManager.deleteMessage(this.request);
            }
        } else {
            AlertManager.deleteMessage(this.request);
        }

    }

    public boolean handleRight() {
        // A screen with a parent defers to the default handling. One without a parent simply
        // closes.
        if(this.parent != null) return super.handleRight();
        else {
            this.activateLinkedTarget();
            return true;
        }
    }

    public boolean handleLeft() {
        if(this.parent != null) return super.handleLeft();
        else {
            this.activateLinkedTarget();
            return true;
        }
    }

    /**
     * Returns true and swallows the key while a confirmation is pending; only 1034 also deletes the
     * message and closes.
     */
    private boolean consumeIfWaiting(int key) {
        if(this.state == InboxScreen.MODE_DELETE_ONE) {
            // State is reset before the key check, so any key clears a pending confirmation, not
            // only 1034.
            this.resetState();
            if(key == 1034) {
                AlertManager.deleteMessage(this.request);
                this.activateLinkedTarget();
            }

            return true;
        } else {
            return false;
        }
    }

    private void resetState() {
        this.state = InboxScreen.MODE_NONE;
        // Closing the alert here keeps it from outliving the cleared state.
        if(this.confirmAlert != null) this.confirmAlert.close(true);
        this.confirmAlert = null;
    }

    private String formatTime(int time) {
        // The pattern string passed to formatNumber comes from menu item 3088.
        return StringUtils.formatNumber(time, Messages.getMenuItem(3088), true);
    }

    public boolean isModal() {
        return true;
    }

    public ListItem getRequest() {
        return this.request;
    }

    public void setRequest(ListItem content) {
        this.request = content;
    }

    public String getTitle() {
        // Without a parent, the title shows the sender: displayName, or name when that is empty.
        if(this.parent != null) return super.getTitle();
        else if(this.request != null) return StringUtils.isEmpty(this.request.displayName)?this.request.name:this.request.displayName;
        else return super.getTitle();
    }
}
