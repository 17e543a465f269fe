/*
 * Presents a form for adding or editing a mail account, with an address field, a password field
 * and a checkbox that sets the account's local flag. The two static factories choose edit mode
 * (prefilled from an Account) or new mode (empty fields), and isNew decides whether the address
 * can be edited and whether duplicates are checked. Key 1034 runs saveAccount, which normalizes
 * the input, stores any change and starts a sync for local accounts, then calls
 * activateLinkedTarget; key 1035 calls activateLinkedTarget without saving.
 */
package unnamed;

public class EmailAccountDialog extends MenuList
{
	public Account account;
	public byte accountType;
	private String title;
	private Object emailField;
	private Object passwordField;
	private Object rememberBox;
	private boolean isNew = false;
	
	private EmailAccountDialog(Screen parent, int titleId, byte type, String addr, String password, boolean local, boolean isNew)
	{
		super(parent, Messages.getMessage(titleId));
		this.accountType = type;
		this.isNew = isNew;

		title = Messages.getMessage(3034) + " " + SyncManager.describeStatus(type);
		FormBuilder.addStringItem(this, title);

		emailField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(1122), addr, 32, 128, isNew);

		int flags = 8;
		if (DeviceProfile.isNotS40())
			flags |= 0x20;

		passwordField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(1129) + ":", password, flags, 32, true);
		rememberBox = FormBuilder.addCheckBoxItem(this, Messages.getMessage(3026), local, false);

		// Binds the save and cancel key codes that handleKey dispatches; the shortcut key is the
		// save code.
		addBindings(1034, 1035);
		shortcutKey = 1034;
	}

	/**
	 * Edits an existing account; the account's stored password fills the password field.
	 */
	public static EmailAccountDialog forAccount(Screen parent, Account account)
	{
		EmailAccountDialog dialog = new EmailAccountDialog(parent, 2013, account.serviceType, account.info.name,
				account.info.password, account.local, false);
		dialog.account = account;
		return dialog;
	}

	public static EmailAccountDialog forType(Screen parent, byte type)
	{
		// A new account starts with empty fields and the local checkbox checked.
		EmailAccountDialog dialog = new EmailAccountDialog(parent, 2013, type, "", "", true, true);
		dialog.account = null;
		return dialog;
	}

	public boolean handleKey(int keyCode)
	{
		switch (keyCode)
		{
		case 1034:
			saveAccount();
			break;
		case 1035:
			activateLinkedTarget();
			break;
		default:
			return super.handleKey(keyCode);
		}
		return true;
	}

	private void saveAccount()
	{
		String address = FormBuilder.getItemText(emailField);
		String password = FormBuilder.getItemText(passwordField);

		// Empty input returns silently, without an alert and without calling activateLinkedTarget.
		if (StringUtils.isEmpty(address) || StringUtils.isEmpty(password))
			return;

		address = address.trim().toLowerCase();

		if (address.indexOf("@") == -1)
		{
			if (accountType == 3)
				address += "@hotmail.com";
			else if (accountType == 8)
				address += "@gmail.com";
		}

		password = password.trim();
		boolean isLocal = FormBuilder.isItemChecked(rememberBox);

		UserInfo info = new UserInfo(address, "", (byte) 0, password, null);
		// The lookup key is built from the type and the normalized address, so the same address
		// under another type is not a duplicate.
		String contactKey = Account.addressOf(accountType, info);
		// Only new accounts are checked for duplicates; an edit reuses the existing account.
		if (isNew && Account.findByAddress(contactKey) != null)
		{
			AlertBox.createSimpleAlertFromResources(-1, 3052, -1, -1, null, 2);
			return;
		}

		// New accounts are always stored; an edit is stored only when the local flag or the
		// trimmed password differs, so saving an untouched form skips both storage and sync.
		boolean saveRequired = false;
		if (isNew)
		{
			saveRequired = true;
			account = Account.getOrCreate(accountType, info, isLocal, false);
		}
		else
		{
			if (isLocal != account.local)
				saveRequired = true;

			if (!password.equals(account.info.password))
				saveRequired = true;

			account.info.password = password;
			account.local = isLocal;
		}

		if (saveRequired)
			AccountStore.saveAccount(account);

		// When the platform is not active the sync is handed to runWhenConnected; otherwise a beam
		// is sent only for status 0 or 3, and the accounts panel row is refreshed in either case.
		if (account.local && saveRequired)
		{
			if (!PlatformSupport.isActive())
				SyncManager.runWhenConnected(null, null);
			else
			{
				if (account.getStatus() == 0 || account.getStatus() == 3)
					SyncManager.sendBeam(account);
				HomeScreen.getAccountsPanel().setItem(account);
			}
		}
		activateLinkedTarget();
	}
}
