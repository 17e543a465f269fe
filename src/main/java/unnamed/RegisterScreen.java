package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Hashtable;

/**
 * Registration form with field validation, captcha image loading and asynchronous account creation.
 * Uses a singleton instance.
 */
public class RegisterScreen extends MenuList implements Runnable
{
	// Singleton instance holding event handlers.
	private static RegisterScreen instance = null;

	/**
	 * Fields are kept as Object because FormBuilder creates and reads them; they are only handed
	 * back to FormBuilder.
	 */
	private Object phoneField;			// Phone number form field
	private Object userNameField;				// User name form field
	private Object passwordField;				// Password field
	private Object emailField;				// E-mail form field
	private Object referralField;			// Referral field
	private Object imageField;				// Captcha image field
	private Object codeField;				// Captcha code field
	// Persisted values
	private String savedUserName;				// Saved user name
	private String savedPhone;			// Saved phone number
	private String previousPrefix;		// Previous number prefix
	// Control data.
	private DeferredAction listener;		// Data and call back objects
	private AlertBox waitDialog;			// Modal progress indicator.
	/**
	 * 1 repeats validatePhoneAndUserName, 2 continueSubmit, 3 submitForm when run() is called after a
	 * status dialog.
	 */
	private int state;						// Step to repeat in run().
	/**
	 * While true, submitForm reloads the captcha before sending.
	 */
	private boolean pendingRetry = false;	// Indication that the captcha image needs to be reloaded.
	/**
	 * Makes continueSubmit resubmit the form instead of showing the confirmation alert.
	 */
	private boolean validationPending = false;// Set when a submit waits for the validation
	private boolean codeEntered = false;	// Set when a code was entered before the reload

	/** Static instance access. Thread is protected from concurrent access.
	 * @param listener Call back object used after action.
	 */
	public static synchronized RegisterScreen getInstance(DeferredAction listener)
	{
		if (instance == null)
		{
			// The first caller must supply a listener; later calls ignore the argument and return
			// the existing instance.
			if (listener == null) { throw new RuntimeException("RegisterWin.getScreen(): listener cannot be null"); }
			instance = new RegisterScreen(listener);
		}
		return instance;
	}
	/** Displayable subclass to show the registration form fields
	 * @param listener Call back object used after action.
	 */
	public RegisterScreen(DeferredAction listener)
	{
		// Super class with label.
		super(null, Messages.getMenuItem(1057));
		style = 1;
		cornerRadius = 7;
		// Set Layout of background box.
		computeBounds();
		drawBackground = true;
		// Menus
		addBindings(1034, 1065);
		// Second call sets only the right key; -1 is passed for the left one.
		addBindings(-1, 1000);
		shortcutKey = 1034;
		this.listener = listener;
		// Get previously entered phone number.
		String oldPhone = null;
		// oldPhone is always null here, so both prefix-strip steps are skipped and the phone number
		// field starts empty.
		if (oldPhone != null && oldPhone.startsWith("+")) { oldPhone = oldPhone.substring(1); }
		String prefixPhone = (String)((Hashtable)listener.getPayload()).get(DeferredAction.KEY_PHONE_PREFIX);
		if (prefixPhone != null && oldPhone != null && oldPhone.startsWith(prefixPhone))
		{ oldPhone = oldPhone.substring(prefixPhone.length()); }
		phoneField = FormBuilder.addTextFieldItem(this, Messages.getMenuItem(1004) + ":", null, oldPhone, 4, 20, true);
		userNameField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(1128) + ":", null, 0, 32, true);
		passwordField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(1129) + ":", null, 0, 15, true);
		emailField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(1132) + ":", null, 0, 100, true);

		String referralLabel = Messages.getMessage(1133);
		if (StringUtils.isEmpty(DalsaTix.promoCode))
		{ referralLabel += " " + Messages.getMessage(1135); }
		// The referral field is editable only when no referral code is preset.
		referralField = FormBuilder.addTextFieldItemWithoutHint(this, referralLabel + ":", DalsaTix.promoCode, 0, 20, StringUtils.isEmpty(DalsaTix.promoCode));
		imageField = FormBuilder.addImageItem(this, null, 29);
		codeField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(1136) + " " + Messages.getMessage(1134) + ":", null, 2, 6, true);
		FormBuilder.addStringItem(this, Messages.getMessage(3023));

	}
	/** Refreshes the phone number field with the stored number prefix.
	 *
	 */
	public void refreshPhonePrefix()
	{
		// Focus the phone number field
		FormBuilder.focusItem(this, phoneField);
		Hashtable initData = ((Hashtable)listener.getPayload());
		// Get the number prefix
		String prefix = (String)initData.get(DeferredAction.KEY_PHONE_PREFIX);
		if (prefix == null) { return; }
		// The branch body is empty; only the stored value changes below.
		if (! StringUtils.isEmpty(previousPrefix) && ! prefix.equals(previousPrefix))
		{
		}
		previousPrefix = prefix;
		FormBuilder.setTextFieldHint(this, phoneField, prefix);
	}
	/** Return the user name specified in form input.
	 *
	 */
	public String getUserName()
	{return FormBuilder.getItemText(userNameField);}
	/** Return the phone number specified in form input.
	 *
	 */
	public String getPhoneNumber()
	{return FormBuilder.getItemText(phoneField);}
	/** Respond to user entry.
	 * @param keyId Event internal code for the key.
	 * @return True if event was consumed.
	 */
	public boolean handleKey(int keyId)
	{
		switch (keyId)
		{
		// Register with the entered data.
		case 1034:
			submitForm();
			break;
		case 1035:
		case 1065:
			Hashtable initData = ((Hashtable)listener.getPayload());
			DeferredAction callback = new DeferredAction(39, initData);
			callback.handleCommand(1034);
			break;
		case 1000:
			EventDispatcher.scheduleJob(2, 10L, null);
			break;
		default:
			return super.handleKey(keyId);
		}
		return true;
	}


	public void handleChange(Object selected, Object changed)
	{
		// Any field change clears a pending submit, so a later field check shows the
		// confirmation rather than resubmitting.
		validationPending = false;
		super.handleChange(selected, changed);
		// Validate when leaving the phone number or user name field.
		if ((changed == userNameField || changed == phoneField)) { return; }
		if (selected == userNameField || selected == phoneField)
		{ validatePhoneAndUserName(); }
	}
	/** Check that the form is filled correctly
	 * @return <code>true</code> if an alert was posted.
	 */
	private boolean validatePhoneAndUserName()
	{
		String phone = FormBuilder.getItemText(phoneField);
		String userName = FormBuilder.getItemText(userNameField);
		if (StringUtils.isEmpty(phone))
		{
			String errorText = Messages.getMessage(1137) + " " + Messages.getMenuItem(1004);
			EventDispatcher.scheduleJob(7, 10L,
								 new Object[] {this, phoneField, Messages.getMessage(2129), errorText});
			return true;
		}
		// Lowercase the user name
		userName = userName.toLowerCase(); FormBuilder.setItemText(userNameField, userName);
		// Validate the phone number
		if (phone.length() < 6 || phone.length() > 20)
		{
			String errorText = Messages.getMenuItem(1004) + " " +
				Messages.getMessage(1140) + " " +
				6 + "-" + 20 + ", " +
				Messages.getMessage(1147);
			EventDispatcher.scheduleJob(7, 10L,
								 new Object[] {this, phoneField, Messages.getMessage(2129), errorText});
			return true;
		}
		// Validate the user name
		switch (StringUtils.checkUserName(userName))
		{
			case 1:
			{
				String errorText = Messages.getMessage(1137) + " " + Messages.getMessage(1128);
				EventDispatcher.scheduleJob(7, 10L,
									 new Object[] {this, userNameField, Messages.getMessage(2129), errorText});
				return true;
			}
			case 2:
			{
				String errorText = Messages.getMessage(1128) + " " +
					Messages.getMessage(1140) + " " +
					3 + "-" + 20 + ", " +
					Messages.getMessage(1147);
				EventDispatcher.scheduleJob(7, 10L,
									 new Object[] {this, userNameField, Messages.getMessage(2129), errorText});
				return true;
			}
			case 3:
			{
				String errorText = Messages.getMessage(1141) + " " +
					Messages.getMessage(1128) + ": " + StringUtils.userNameChars+ ", " +
					Messages.getMessage(1147);
				EventDispatcher.scheduleJob(7, 10L,
									 new Object[] {this, userNameField, Messages.getMessage(2129), errorText});
				return true;
			}
			default:
				break;
		}
		// All valid
		return confirmChange();
	}
	/** If the phone number or user name has changed, confirm that intention
	 * @return Return false if no alert was posted.
	 */
	private boolean confirmChange()
	{
		String phone = FormBuilder.getItemText(phoneField);
		String userName = FormBuilder.getItemText(userNameField);
		// A change since the last accepted check posts a request; onUserCheckResponse later stores the
		// values and continues.
		if (! phone.equals(savedPhone) || ! userName.equals(savedUserName))
		{
			waitDialog =
				AlertBox.createAlertFromResources(-1, 1146, -1, -1, null, 0, -1);
			EventDispatcher.scheduleJob(11, 10L, listener);
			return true;
		}
		return false;
	}
	/** Closes the wait dialog if shown.
	 *
	 */
	private void dismissWaitDialog()
	{
		// Dismiss the dialog
		if (waitDialog != null)
		{ waitDialog.close(false); waitDialog = null; }
	}
	/** Posts the registration form to the server.
	 *
	 */
	private void submitForm()
	{
		// Check phone number and user name
		if (validatePhoneAndUserName())
		{ validationPending = true; return; }
		// A failed captcha load leaves pendingRetry set, so the submit stops until the image
		// loads.
		if (pendingRetry)
		{ if (! loadCaptcha()) { return; } }
		validationPending = false;
		String password = FormBuilder.getItemText(passwordField);
		String email = FormBuilder.getItemText(emailField);
		String code = FormBuilder.getItemText(codeField);
		String errorText = "";
		Object nextField = null;
		// Errors are collected so that several can be shown in one alert, with focus on the first
		// failing field.
		if (StringUtils.isEmpty(password))
		{
			errorText = Messages.getMessage(1137) + " " + Messages.getMessage(1129) + ".";
			nextField = passwordField;
		} else if (password.length() < 5 || password.length() > 15)
		{
			errorText = errorText + Messages.getMessage(1129) + " " +
				Messages.getMessage(1140) + " " + "<" + 5
				+ "-" + 15 + ">, " + Messages.getMessage(1147);
			nextField = passwordField;
		}
		if (! StringUtils.isValidEmail(email))
		{
			if (! StringUtils.isEmpty(errorText)) { errorText = errorText + "\n"; }
			else { nextField = emailField; }
			errorText = errorText +
				Messages.getMessage(1143) + " " + Messages.getMessage(1132) + ".";
		}
		// The captcha code must be exactly 6 characters.
		if (StringUtils.isEmpty(code) || code.length() != 6)
		{
			if (! StringUtils.isEmpty(errorText)) { errorText = errorText + "\n"; }
			else { nextField = codeField; }
			errorText = errorText +
				Messages.getMessage(1143) + " " + Messages.getMessage(1134) + ".";
		}

		if (! StringUtils.isEmpty(errorText))
		{
			EventDispatcher.scheduleJob(7, 10L,
								 new Object[] {this, nextField, Messages.getMessage(2129), errorText});
			return;
		}
		waitDialog =
			AlertBox.createAlertFromResources(-1, 1149, -1, -1, null, 0, -1);
		// Build the request string with the user number info.
		String[] registerData = new String[8];
		registerData[0] = FormBuilder.getItemText(userNameField);
		registerData[1] = password;
		registerData[2] = email;
		registerData[3] = FormBuilder.getItemText(referralField);
		registerData[4] = code;
		Hashtable initData = ((Hashtable)listener.getPayload());
		registerData[5] = (String)initData.get(DeferredAction.KEY_COUNTRY_ID);
		registerData[6] = (String)initData.get(DeferredAction.KEY_CITY_CODE);
		// Full number: stored prefix followed by the phone number field text; a missing prefix yields
		// the text "null" in front.
		registerData[7] = (String)initData.get(DeferredAction.KEY_PHONE_PREFIX) + FormBuilder.getItemText(phoneField);
		EventDispatcher.scheduleJob(12, 10L, registerData);
	}
	/** Call back from the phone number and user name check request.
	 *
	 */
	public void onUserCheckResponse(String response[])
	{
		// An empty or missing response, or an empty first entry, means the check passed.
		if (response == null || response.length == 0 || response[0].equals(""))
		{
			savedUserName = FormBuilder.getItemText(userNameField);
			savedPhone = FormBuilder.getItemText(phoneField);
			continueSubmit();
		} else
		{
			dismissWaitDialog();
			// Check for status error
			if (SyncManager.hasStatusError())
			{
				state = 1;
				pendingRetry = true;
				SyncManager.showStatusDialog(false, this);
				return;
			}
			// Field to focus for the error.
			Object nextField = response[1].equals("1") ? userNameField : phoneField;
			// Collect the error texts.
			String errorText = "";
			// Starting at index 2, only even indexes are shown, e.g. entries 2, 4 and 6 of a
			// 7-entry response.
			for (int i = 2; i < response.length; i++)
			{
				// Only the even entries are shown.
				if( (i % 2) <= 0)
				{
					if(errorText.length() > 0) { errorText = errorText + "\n"; }
					errorText = errorText + response[i];
				}
			}
			EventDispatcher.scheduleJob(7, 10L,
									 new Object[] {this, nextField, Messages.getMessage(2129), errorText});
		}
	}
	/** Continue to registration after pulling up new captcha image.
	 *
	 */
	private void continueSubmit()
	{
		// Set before loading so that a failed load retried through run() repeats this step.
		state = 2;
		if (! loadCaptcha()) { return; }
		if (! validationPending)
		{
			String msg = Messages.getMessage(1148);
			if (codeEntered)
			{
				// Ask for the code again.
				FormBuilder.focusItem(this, codeField);
				msg += "\n" + Messages.getMessage(1143) + " " + Messages.getMessage(1134) + ".";
			}
			AlertBox alert = AlertBox.createSimpleAlert(null, msg, -1, -1, null, 0);
			// The alert times out only when no code had been typed; otherwise it stays until the
			// user reenters the code.
			if (! codeEntered)
			{ alert.startTimeout(5, null, null); }
		} else
		// Resubmit after the reload of the captcha image
		{ submitForm(); }
	}
	/** Loads the captcha image for the entered user name.
	 * @return <code>false</code> if the image could not be loaded.
	 */
	private boolean loadCaptcha()
	{
		// Closes the wait dialog whether or not the load succeeds.
		Object captchaImage = SyncManager.fetchCaptcha(FormBuilder.getItemText(userNameField));
		dismissWaitDialog();
		if (captchaImage == null)
		{
			// Status 3 is set only when no other status error is already recorded, so an existing
			// error message is kept.
			pendingRetry = true;
			if (! SyncManager.hasStatusError())
			{ SyncManager.setStatus(3, null); }
			SyncManager.showStatusDialog(false, this);
			return false;
		}
		FormBuilder.setImageItemValue(this, imageField, captchaImage);
		// Records whether a code had been typed before the field is cleared, because the new image
		// makes the old code stale.
		codeEntered = ! StringUtils.isEmpty(FormBuilder.getItemText(codeField));
		FormBuilder.setItemText(codeField, null);
		pendingRetry = false;
		return true;
	}
	/** Call back from the account create request.
	 *
	 */
	public void onRegisterResponse(String response[])
	{
		if (SyncManager.hasStatusError())
		{
			state = 3;
			pendingRetry = true;
			SyncManager.showStatusDialog(false, this);
			return;
		}
		// Fewer than two entries are ignored without closing the wait dialog.
		if (response == null || response.length < 2) { return; }
		if (response[0].equals("") == false)
		{
			state = 3;
			// A failed request loads a fresh captcha before showing errors; if that fails, the
			// status dialog replaces the error alert.
			if (! loadCaptcha()) { return; }
			Object nextField = null;
			if (response[1].equals("1")) { nextField = userNameField; }
			else if (response[1].equals("2")) { nextField = phoneField; }
			else if (response[1].equals("16")) { nextField = passwordField; }
			else if (response[1].equals("12")) { nextField = emailField; }
			else if (response[1].equals("15")) { if (StringUtils.isEmpty(DalsaTix.promoCode)) { nextField = referralField; } }
			else if (response[1].equals("14")) { nextField = codeField; }
			// Collect the error texts.
			String errorText = "";
			for (int i = 2; i < response.length; i++)
			{
				// Only the even entries are shown.
				if( (i % 2) <= 0)
				{
					if(errorText.length() > 0) { errorText = errorText + "\n"; }
					errorText = errorText + response[i];
				}
			}
			EventDispatcher.scheduleJob(7, 10L,
									 new Object[] {this, nextField, Messages.getMessage(2129), errorText});
		} else
		{
			dismissWaitDialog();
			// Unset the singleton window
			instance = null;
			SaveStore.setBitFlag((short)9, (byte)1, false);
			String password = FormBuilder.getItemText(passwordField);
			String userName = FormBuilder.getItemText(userNameField);
			// Stored password is lowercased; the user name is stored as given.
			SyncManager.userPassword = password.toLowerCase();
			SyncManager.userName = userName;
			SaveStore.setString((short)3, SyncManager.userName);
			SaveStore.setString((short)4, SyncManager.userPassword);
			AlertBox.createSimpleAlert(Messages.getMessage(2002), response[1],
									   1034, 1035,
									   new DeferredAction(40, null), 0);
		}
	}
	/** Repeats the step stored in state.
	 *
	 */
	public void run()
	{
		switch (state)
		{
		case 1: validatePhoneAndUserName(); break;
		case 2: continueSubmit(); break;
		case 3: submitForm(); break;
		default: break;
		}
	}
}
