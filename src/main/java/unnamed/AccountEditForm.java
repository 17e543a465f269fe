package unnamed;

import java.util.Vector;

public class AccountEditForm extends MenuList {
    private Contact2 account;
    private Object userIdField;
    private Object passwordField;
    private Object serverField;
    private Object hostField;
    private Object portField;
    private Object accountNameField;
    private boolean isNew;

    public static AccountEditForm create(Screen parent, Contact2 account) {
        return new AccountEditForm(parent, account);
    }

    private AccountEditForm(Screen parent, Contact2 account2) {
        // A missing or unnamed account opens the form with title text 2214, otherwise 2215.
        super(parent, account2 == null || Util.isEmpty(account2.name) ? 2214 : 2215);
        // New also covers a named account not yet registered in contactsById.
        this.isNew = account2 == null || Util.isEmpty(account2.name) || SyncManager.contactsById.get(account2.name) == null;
        this.account = account2;
        if (account2 != null && account2.isFlagged() && !Util.isEmpty(account2.name)) {
            Object acctLabel = FormBuilder.addLabel(this, new StringBuffer().append(Messages.getText(1128)).append(": ").append(account2.name).toString());
            FormBuilder.setIconId(acctLabel, account2.getIconId());
        }
        this.userIdField = FormBuilder.addTextField(this, Messages.getText(2209), account2 != null ? account2.getTitle2() : null, 32, 40, true);
        this.passwordField = FormBuilder.addTextField(this, Messages.getText(3032), account2 != null ? account2.getFirstName() : null, 32, 20, true);
        this.serverField = FormBuilder.addTextField(this, Messages.getText(3033), account2 != null ? account2.getLastName() : null, 32, 20, true);
        if (account2 != null && account2.isFlagged()) {
            this.accountNameField = FormBuilder.addLabel(this, new StringBuffer().append(Messages.getText(2210)).append(": ").append(Util.isEmpty(account2.getHost()) ? Messages.getText(3063) : account2.getHost()).toString());
        } else {
            String acctName = account2 == null ? null : account2.getHost();
            this.accountNameField = FormBuilder.addTextField(this, new StringBuffer().append(Messages.getText(2210)).append(":").toString(), acctName, 4, 25, true);
        }
        this.hostField = FormBuilder.addTextField(this, Messages.getText(2211), account2 != null ? account2.getRealm() : null, 4, 25, true);
        this.portField = FormBuilder.addTextField(this, Messages.getText(2212), account2 != null ? account2.getNote() : null, 4, 25, true);
        setCommands(1034, 1035);
        defaultCommand = 1034;
    }

    public boolean acceptKey(int command) {
        if (command == 1034) {
            String userId = FormBuilder.fieldText(this.userIdField);
            String firstName = FormBuilder.fieldText(this.passwordField);
            String lastName = FormBuilder.fieldText(this.serverField);
            String[] accountNum = new String[1];
            // For a flagged account the account-name field is a label, not an input, so the stored
            // host is used instead of validating the field.
            if (this.account != null && this.account.isFlagged() || validateField(this.accountNameField, accountNum)) {
                if (this.account != null && this.account.isFlagged()) {
                    accountNum[0] = this.account.getHost();
                }
                String accountName = accountNum[0];
                // These return true to keep the form open when a field fails validation.
                if (!validateField(this.portField, accountNum)) return true;
                String note = accountNum[0];
                if (!validateField(this.hostField, accountNum)) return true;
                String realm = accountNum[0];
                if (this.account == null) {
                    // A new form left completely blank closes without creating anything.
                    if (Util.isEmpty(userId) && Util.isEmpty(firstName) && Util.isEmpty(lastName) && Util.isEmpty(accountName) && Util.isEmpty(note) && Util.isEmpty(realm)) {
                        closeForm();
                        return true;
                    }
                } else if (Util.sameText(userId, this.account.getTitle2()) && Util.sameText(firstName, this.account.getFirstName()) && Util.sameText(lastName, this.account.getLastName()) && Util.sameText(accountName, this.account.getHost()) && Util.sameText(note, this.account.getNote()) && Util.sameText(realm, this.account.getRealm())) {
                    closeForm();
                    return true;
                }
                // An unflagged account needs at least one of account name, realm or note,
                // otherwise a toast is shown and the form stays open.
                if ((this.account == null || !this.account.isFlagged()) && Util.isEmpty(accountName) && Util.isEmpty(realm) && Util.isEmpty(note)) {
                    AlertManager.showToast(Messages.formatText(4301, ""));
                    return true;
                }
                if (!Util.isEmpty(accountName)) {
                    boolean dupCheck = false;
                    Contact2 existing = SyncManager.findContactByNumber(accountName);
                    // A number already used by a different contact is rejected. For a new form,
                    // any existing match counts as a duplicate.
                    if ((this.isNew || existing != this.account) && existing != null) {
                        dupCheck = true;
                    }
                    if (dupCheck) {
                        FormBuilder.removeField(this, this.accountNameField);
                        AlertBox.createSimpleAlert(this.isNew ? Messages.getText(2132) : null, Messages.getText(3312), -1, -1, null, 2);
                        return true;
                    }
                }
                if (this.account == null) {
                    this.account = new Contact2();
                    if (!Util.isEmpty(accountName)) {
                        this.account.setName(Util.normalize(accountName));
                    }
                }
                this.account.setTitle(userId);
                this.account.setNames(firstName, lastName);
                // The key in contactsById follows the host, or "rms"+index when there is no host.
                // If it no longer matches, the old key is removed before renaming so no stale
                // entry remains.
                if (!this.account.isFlagged() && !Util.isEmpty(this.account.name)) {
                    boolean differs = false;
                    if (!Util.isEmpty(this.account.getHost()) && !Util.normalize(this.account.getHost()).equals(this.account.name)) {
                        differs = true;
                    } else if (Util.isEmpty(this.account.getHost()) && !this.account.name.equals(new StringBuffer().append("rms").append(this.account.getIndex2()).toString())) {
                        differs = true;
                    }
                    if (differs) {
                        synchronized (SyncManager.contactsById) {
                            SyncManager.contactsById.remove(this.account.name);
                        }
                        this.account.setName(Util.normalize(accountName));
                    }
                }
                this.account.setDetails(accountName, realm, note);
                int changeType = 5;
                // changeType 1 means add, 5 means update, and 0 means local only with no host.
                // Only non-zero types are synced.
                if ((this.isNew || this.account.getType() == 1) && !this.account.isFlagged()) {
                    changeType = 1;
                }
                if (!this.account.isFlagged() && Util.isEmpty(this.account.getHost())) {
                    changeType = 0;
                }
                // Saved before syncing, so the entry exists locally even if sending fails.
                PhoneBookStore.saveEntry(this.account);
                AccountSync.syncAccount(this.account);
                if (!this.account.isFlagged()) {
                    SyncManager.contactsById.put(this.account.name, this.account);
                }
                if (this.isNew) {
                    HomeScreen.getListPanel().updateContact(this.account, true);
                }
                AlertManager.pendingMessage = this.account;
                AlertManager.incoming = this.isNew;
                AlertManager.blocked = this.account.isFlagged();
                if (changeType == 0) {
                    AlertManager.showCallResult();
                } else {
                    boolean sent = false;
                    if (PlatformSupport.isOnline()) {
                        if (!this.account.isFlagged()) {
                            AlertManager.showPendingDialog(Messages.getText(3311), this.account, this.isNew);
                            Vector pending = new Vector();
                            pending.addElement(this.account);
                            SyncManager.sendVectorBatches(pending);
                            // Sending can drop the connection, so success is taken from whether
                            // the device is still online afterwards.
                            sent = PlatformSupport.isOnline();
                        } else {
                            sent = SyncManager.syncContactChange(this.account, (byte) changeType);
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
                closeForm();
                return true;
            }
            return true;
        }
        if (command == 1035) {
            closeForm();
            return true;
        }
        return super.acceptKey(command);
    }

    private boolean validateField(Object field, String[] result) {
        result[0] = null;
        String value = FormBuilder.fieldText(field);
        if (Util.isEmpty(value)) {
            return true;
        }
        // value is non-null here, since empty was handled above. The check below can only fail if
        // a null is passed in directly.
        result[0] = Util.trimmed(value);
        if (value == null) {
            FormBuilder.removeField(this, field);
            AlertManager.showToast(Messages.formatText(4301, FormBuilder.fieldText(field)));
        }
        return value != null;
    }

    public void setAccountName(String name) {
        FormBuilder.setFieldText(this.accountNameField, name);
    }
}
