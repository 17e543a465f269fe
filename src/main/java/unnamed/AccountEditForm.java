package unnamed;

import java.util.Vector;

public class AccountEditForm extends MenuList {
    private PhoneContact account;
    private Object userIdField;
    private Object passwordField;
    private Object serverField;
    private Object hostField;
    private Object portField;
    private Object accountNameField;
    private boolean isNew;

    public static AccountEditForm create(Screen parent, PhoneContact account) {
        return new AccountEditForm(parent, account);
    }

    private AccountEditForm(Screen parent, PhoneContact account2) {
        // A missing or unnamed account opens the form with title text 2214, otherwise 2215.
        super(parent, account2 == null || StringUtils.isEmpty(account2.name) ? 2214 : 2215);
        // New also covers a named account not yet registered in contactsById.
        this.isNew = account2 == null || StringUtils.isEmpty(account2.name) || SyncManager.contactsById.get(account2.name) == null;
        this.account = account2;
        if (account2 != null && account2.isMember() && !StringUtils.isEmpty(account2.name)) {
            Object acctLabel = FormBuilder.addStringItem(this, new StringBuffer().append(Messages.getMenuItem(1128)).append(": ").append(account2.name).toString());
            FormBuilder.setItemIndex(acctLabel, account2.getIconId());
        }
        this.userIdField = FormBuilder.addTextFieldItemWithoutLabel(this, Messages.getMenuItem(2209), account2 != null ? account2.getDisplayName() : null, 32, 40, true);
        this.passwordField = FormBuilder.addTextFieldItemWithoutLabel(this, Messages.getMenuItem(3032), account2 != null ? account2.getFirstName() : null, 32, 20, true);
        this.serverField = FormBuilder.addTextFieldItemWithoutLabel(this, Messages.getMenuItem(3033), account2 != null ? account2.getLastName() : null, 32, 20, true);
        if (account2 != null && account2.isMember()) {
            this.accountNameField = FormBuilder.addStringItem(this, new StringBuffer().append(Messages.getMenuItem(2210)).append(": ").append(StringUtils.isEmpty(account2.getPhoneNumber()) ? Messages.getMenuItem(3063) : account2.getPhoneNumber()).toString());
        } else {
            String acctName = account2 == null ? null : account2.getPhoneNumber();
            this.accountNameField = FormBuilder.addTextFieldItemWithoutLabel(this, new StringBuffer().append(Messages.getMenuItem(2210)).append(":").toString(), acctName, 4, 25, true);
        }
        this.hostField = FormBuilder.addTextFieldItemWithoutLabel(this, Messages.getMenuItem(2211), account2 != null ? account2.getSecondNumber() : null, 4, 25, true);
        this.portField = FormBuilder.addTextFieldItemWithoutLabel(this, Messages.getMenuItem(2212), account2 != null ? account2.getThirdNumber() : null, 4, 25, true);
        addBindings(1034, 1035);
        shortcutKey = 1034;
    }

    public boolean handleKey(int command) {
        if (command == 1034) {
            String userId = FormBuilder.getItemText(this.userIdField);
            String firstName = FormBuilder.getItemText(this.passwordField);
            String lastName = FormBuilder.getItemText(this.serverField);
            String[] accountNum = new String[1];
            // For a flagged account the account-name field is a label, not an input, so the stored
            // host is used instead of validating the field.
            if (this.account != null && this.account.isMember() || validateField(this.accountNameField, accountNum)) {
                if (this.account != null && this.account.isMember()) {
                    accountNum[0] = this.account.getPhoneNumber();
                }
                String accountName = accountNum[0];
                // These return true to keep the form open when a field fails validation.
                if (!validateField(this.portField, accountNum)) return true;
                String note = accountNum[0];
                if (!validateField(this.hostField, accountNum)) return true;
                String realm = accountNum[0];
                if (this.account == null) {
                    // A new form left completely blank closes without creating anything.
                    if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName) && StringUtils.isEmpty(accountName) && StringUtils.isEmpty(note) && StringUtils.isEmpty(realm)) {
                        activateLinkedTarget();
                        return true;
                    }
                } else if (StringUtils.sameValue(userId, this.account.getDisplayName()) && StringUtils.sameValue(firstName, this.account.getFirstName()) && StringUtils.sameValue(lastName, this.account.getLastName()) && StringUtils.sameValue(accountName, this.account.getPhoneNumber()) && StringUtils.sameValue(note, this.account.getThirdNumber()) && StringUtils.sameValue(realm, this.account.getSecondNumber())) {
                    activateLinkedTarget();
                    return true;
                }
                // An unflagged account needs at least one of account name, realm or note,
                // otherwise a toast is shown and the form stays open.
                if ((this.account == null || !this.account.isMember()) && StringUtils.isEmpty(accountName) && StringUtils.isEmpty(realm) && StringUtils.isEmpty(note)) {
                    AlertManager.showToast(Messages.formatMessage(4301, ""));
                    return true;
                }
                if (!StringUtils.isEmpty(accountName)) {
                    boolean dupCheck = false;
                    PhoneContact existing = SyncManager.findContactByNumber(accountName);
                    // A number already used by a different contact is rejected. For a new form,
                    // any existing match counts as a duplicate.
                    if ((this.isNew || existing != this.account) && existing != null) {
                        dupCheck = true;
                    }
                    if (dupCheck) {
                        FormBuilder.removeItem(this, this.accountNameField);
                        AlertBox.createSimpleAlert(this.isNew ? Messages.getMenuItem(2132) : null, Messages.getMenuItem(3312), -1, -1, null, 2);
                        return true;
                    }
                }
                if (this.account == null) {
                    this.account = new PhoneContact();
                    if (!StringUtils.isEmpty(accountName)) {
                        this.account.setName(StringUtils.normalize(accountName));
                    }
                }
                this.account.setDisplayName(userId);
                this.account.setNames(firstName, lastName);
                // The key in contactsById follows the host, or "rms"+index when there is no host.
                // If it no longer matches the new host, the old key is removed before renaming so
                // no stale entry remains.
                if (!this.account.isMember() && !StringUtils.isEmpty(this.account.name)) {
                    boolean differs = false;
                    if (!StringUtils.isEmpty(accountName) && !StringUtils.normalize(accountName).equals(this.account.name)) {
                        differs = true;
                    } else if (StringUtils.isEmpty(accountName) && !this.account.name.equals(new StringBuffer().append("rms").append(this.account.getRecordId()).toString())) {
                        differs = true;
                    }
                    if (differs) {
                        synchronized (SyncManager.contactsById) {
                            SyncManager.contactsById.remove(this.account.name);
                        }
                        this.account.setName(StringUtils.normalize(accountName));
                    }
                }
                this.account.setNumbers(accountName, realm, note);
                int changeType = 5;
                // changeType 1 means add, 5 means update, and 0 means local only with no host.
                // Only non-zero types are synced.
                if ((this.isNew || this.account.getType() == 1) && !this.account.isMember()) {
                    changeType = 1;
                }
                if (!this.account.isMember() && StringUtils.isEmpty(this.account.getPhoneNumber())) {
                    changeType = 0;
                }
                // Saved before syncing, so the entry exists locally even if sending fails.
                PhoneBookStore.saveEntry(this.account);
                ContactUtil.onContactAdded(this.account);
                if (!this.account.isMember()) {
                    SyncManager.contactsById.put(this.account.name, this.account);
                }
                if (this.isNew) {
                    HomeScreen.getListPanel().addMarkedItem(this.account, true);
                }
                AlertManager.pendingMessage = this.account;
                AlertManager.incoming = this.isNew;
                AlertManager.blocked = this.account.isMember();
                if (changeType == 0) {
                    AlertManager.showCallResult();
                } else {
                    boolean sent = false;
                    if (PlatformSupport.isActive()) {
                        if (!this.account.isMember()) {
                            AlertManager.showPendingDialog(Messages.getMenuItem(3311), this.account, this.isNew);
                            Vector pending = new Vector();
                            pending.addElement(this.account);
                            SyncManager.sendVectorBatches(pending);
                            // Sending can drop the connection, so success is taken from whether
                            // the device is still online afterwards.
                            sent = PlatformSupport.isActive();
                        } else {
                            sent = SyncManager.sendObjects(this.account, (byte) changeType);
                            AlertManager.showCallResult();
                        }
                    }
                    if (!sent) {
                        // An unsent change is stored with its type and a seconds timestamp so it
                        // can be sent later.
                        this.account.setType((byte) changeType);
                        this.account.setLevel((int) (System.currentTimeMillis() / 1000));
                        PhoneBookStore.saveEntry(this.account);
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

    private boolean validateField(Object field, String[] result) {
        result[0] = null;
        String value = FormBuilder.getItemText(field);
        if (StringUtils.isEmpty(value)) {
            return true;
        }
        // value is non-null here, since empty was handled above. The check below can only fail if
        // a null is passed in directly.
        result[0] = StringUtils.trim(value);
        if (value == null) {
            FormBuilder.removeItem(this, field);
            AlertManager.showToast(Messages.formatMessage(4301, FormBuilder.getItemText(field)));
        }
        return value != null;
    }

    public void setAccountName(String name) {
        FormBuilder.setItemText(this.accountNameField, name);
    }
}
