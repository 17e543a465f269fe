/*
 * Edit form that creates a phone contact or updates an existing one and then syncs the change. The
 * constructor builds labelled fields from the contact's current values. For members the phone
 * number is a read-only label; for everyone else it is an editable field. On command 1034,
 * handleKey reads and trims the fields and closes without saving if nothing changed. It then
 * checks that a non-member has some number and that the main number belongs to no other contact.
 * Only then does it update the contact, its key in SyncManager.contactsById and PhoneBookStore,
 * and send the change or mark it unsent. Command 1035 closes without saving.
 */
package unnamed;

import java.util.Vector;

public class ContactEditForm extends MenuList {
    private PhoneContact contact;
    private Object displayNameField;
    private Object firstNameField;
    private Object lastNameField;
    private Object secondNumberField;
    private Object thirdNumberField;
    private Object numberField;
    private boolean isNew;

    public static ContactEditForm create(Screen parent, PhoneContact contact) {
        return new ContactEditForm(parent, contact);
    }

    private ContactEditForm(Screen parent, PhoneContact contact) {
        // A missing or unnamed contact opens the form with title text 2214, otherwise 2215.
        super(parent, contact == null || StringUtils.isEmpty(contact.name) ? 2214 : 2215);
        // New also covers a named contact not yet registered in contactsById.
        this.isNew = contact == null || StringUtils.isEmpty(contact.name) || SyncManager.contactsById.get(contact.name) == null;
        this.contact = contact;
        // The user name line is shown only for members that already have a name.
        if (contact != null && contact.isMember() && !StringUtils.isEmpty(contact.name)) {
            Object userNameLabel = FormBuilder.addStringItem(this, new StringBuffer().append(Messages.getMenuItem(1128)).append(": ").append(contact.name).toString());
            FormBuilder.setItemImageIndex(userNameLabel, contact.getIconId());
        }
        this.displayNameField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMenuItem(2209), contact != null ? contact.getDisplayName() : null, 32, 40, true);
        this.firstNameField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMenuItem(3032), contact != null ? contact.getFirstName() : null, 32, 20, true);
        this.lastNameField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMenuItem(3033), contact != null ? contact.getLastName() : null, 32, 20, true);
        if (contact != null && contact.isMember()) {
            this.numberField = FormBuilder.addStringItem(this, new StringBuffer().append(Messages.getMenuItem(2210)).append(": ").append(StringUtils.isEmpty(contact.getPhoneNumber()) ? Messages.getMenuItem(3063) : contact.getPhoneNumber()).toString());
        } else {
            String number = contact == null ? null : contact.getPhoneNumber();
            this.numberField = FormBuilder.addTextFieldItemWithoutHint(this, new StringBuffer().append(Messages.getMenuItem(2210)).append(":").toString(), number, 4, 25, true);
        }
        this.secondNumberField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMenuItem(2211), contact != null ? contact.getSecondNumber() : null, 4, 25, true);
        this.thirdNumberField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMenuItem(2212), contact != null ? contact.getThirdNumber() : null, 4, 25, true);
        addBindings(1034, 1035);
        shortcutKey = 1034;
    }

    public boolean handleKey(int command) {
        if (command == 1034) {
            String displayName = FormBuilder.getItemText(this.displayNameField);
            String firstName = FormBuilder.getItemText(this.firstNameField);
            String lastName = FormBuilder.getItemText(this.lastNameField);
            // One-element holder that validateField fills with the trimmed text, or with null for
            // empty input.
            String[] result = new String[1];
            // For a member the number field is a label, not an input, so the stored
            // phone number is used instead of validating the field.
            if (this.contact != null && this.contact.isMember() || validateField(this.numberField, result)) {
                if (this.contact != null && this.contact.isMember()) {
                    result[0] = this.contact.getPhoneNumber();
                }
                String number = result[0];
                if (!validateField(this.thirdNumberField, result)) return true;
                String thirdNumber = result[0];
                if (!validateField(this.secondNumberField, result)) return true;
                String secondNumber = result[0];
                // For a new contact, all six fields empty means there is nothing to create. For an
                // existing one, every field equal to its current value means nothing changed. In
                // both cases the form closes without saving or syncing.
                if (this.contact == null) {
                    if (StringUtils.isEmpty(displayName) && StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName) && StringUtils.isEmpty(number) && StringUtils.isEmpty(thirdNumber) && StringUtils.isEmpty(secondNumber)) {
                        activateLinkedTarget();
                        return true;
                    }
                } else if (StringUtils.sameValue(displayName, this.contact.getDisplayName()) && StringUtils.sameValue(firstName, this.contact.getFirstName()) && StringUtils.sameValue(lastName, this.contact.getLastName()) && StringUtils.sameValue(number, this.contact.getPhoneNumber()) && StringUtils.sameValue(thirdNumber, this.contact.getThirdNumber()) && StringUtils.sameValue(secondNumber, this.contact.getSecondNumber())) {
                    activateLinkedTarget();
                    return true;
                }
                // A non-member needs at least one of its three numbers,
                // otherwise a toast is shown and the form stays open.
                if ((this.contact == null || !this.contact.isMember()) && StringUtils.isEmpty(number) && StringUtils.isEmpty(secondNumber) && StringUtils.isEmpty(thirdNumber)) {
                    AlertManager.showToast(Messages.formatMessage(4301, ""));
                    return true;
                }
                // A number counts as a duplicate when any contact holds it during creation, or
                // when a different contact holds it during an edit. The number field is focused
                // and an alert is shown while the form stays open.
                if (!StringUtils.isEmpty(number)) {
                    boolean duplicate = false;
                    PhoneContact existing = SyncManager.findContactByNumber(number);
                    if ((this.isNew || existing != this.contact) && existing != null) {
                        duplicate = true;
                    }
                    if (duplicate) {
                        FormBuilder.focusItem(this, this.numberField);
                        AlertBox.createSimpleAlert(this.isNew ? Messages.getMenuItem(2132) : null, Messages.getMenuItem(3312), -1, -1, null, 2);
                        return true;
                    }
                }
                // A new contact is named by its normalized main number; without a number, no name
                // is set here.
                if (this.contact == null) {
                    this.contact = new PhoneContact();
                    if (!StringUtils.isEmpty(number)) {
                        this.contact.setName(StringUtils.normalize(number));
                    }
                }
                this.contact.setDisplayName(displayName);
                this.contact.setNames(firstName, lastName);
                // The key in contactsById follows the phone number, or "rms"+index when there is no phone number.
                // If it no longer matches the new phone number, the old key is removed before renaming so
                // no stale entry remains.
                if (!this.contact.isMember() && !StringUtils.isEmpty(this.contact.name)) {
                    boolean differs = false;
                    if (!StringUtils.isEmpty(number) && !StringUtils.normalize(number).equals(this.contact.name)) {
                        differs = true;
                    } else if (StringUtils.isEmpty(number) && !this.contact.name.equals(new StringBuffer().append("rms").append(this.contact.getRecordId()).toString())) {
                        differs = true;
                    }
                    if (differs) {
                        synchronized (SyncManager.contactsById) {
                            SyncManager.contactsById.remove(this.contact.name);
                        }
                        this.contact.setName(StringUtils.normalize(number));
                    }
                }
                this.contact.setNumbers(number, secondNumber, thirdNumber);
                int changeType = 5;
                // changeType 1 means add, 5 means update, and 0 means local only with no phone number.
                // Only non-zero types are synced.
                if ((this.isNew || this.contact.getType() == 1) && !this.contact.isMember()) {
                    changeType = 1;
                }
                if (!this.contact.isMember() && StringUtils.isEmpty(this.contact.getPhoneNumber())) {
                    changeType = 0;
                }
                // The contact is written to the phone book before any send is tried, so the edit
                // is kept locally even when sending fails.
                PhoneBookStore.saveEntry(this.contact);
                ContactUtil.onContactAdded(this.contact);
                if (!this.contact.isMember()) {
                    SyncManager.contactsById.put(this.contact.name, this.contact);
                }
                if (this.isNew) {
                    HomeScreen.getContactsPanel().addContact(this.contact, true);
                }
                // These fields are set before showSaveResult or showPendingDialog runs below.
                AlertManager.savedContact = this.contact;
                AlertManager.isNewContact = this.isNew;
                AlertManager.blocked = this.contact.isMember();
                if (changeType == 0) {
                    AlertManager.showSaveResult();
                } else {
                    boolean sent = false;
                    // When the platform is not active nothing is sent and sent stays false. A
                    // non-member goes out through sendVectorBatches as a one-element batch and
                    // counts as sent if the platform is still active afterwards. A member is sent
                    // with sendObjects, and its return value decides.
                    if (PlatformSupport.isActive()) {
                        if (!this.contact.isMember()) {
                            AlertManager.showPendingDialog(Messages.getMenuItem(3311), this.contact, this.isNew);
                            Vector pending = new Vector();
                            pending.addElement(this.contact);
                            SyncManager.sendVectorBatches(pending);
                            sent = PlatformSupport.isActive();
                        } else {
                            sent = SyncManager.sendObjects(this.contact, (byte) changeType);
                            AlertManager.showSaveResult();
                        }
                    }
                    // The change type and the current time in seconds are stored on the contact,
                    // and it is saved again, so the unsent change stays recorded in the phone
                    // book.
                    if (!sent) {
                        this.contact.setType((byte) changeType);
                        this.contact.setLevel((int) (System.currentTimeMillis() / 1000));
                        PhoneBookStore.saveEntry(this.contact);
                    }
                }
                activateLinkedTarget();
                return true;
            }
            return true;
        }
        if (command == 1035) {
            activateLinkedTarget();
            return true;
        }
        return super.handleKey(command);
    }

    /**
     * Empty input counts as valid and sets result[0] to null, because each number is optional on
     * its own; otherwise the trimmed text goes into result[0].
     */
    private boolean validateField(Object field, String[] result) {
        result[0] = null;
        String value = FormBuilder.getItemText(field);
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        result[0] = StringUtils.trim(value);
        if (value == null) {
            FormBuilder.focusItem(this, field);
            AlertManager.showToast(Messages.formatMessage(4301, FormBuilder.getItemText(field)));
        }
        return value != null;
    }

    /**
     * Replaces the text shown in the number field.
     */
    public void setNumber(String number) {
        FormBuilder.setItemText(this.numberField, number);
    }
}
