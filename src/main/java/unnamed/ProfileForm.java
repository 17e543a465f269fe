/*
 * Profile screen listing the account name, phone number, three editable fields and sync counts.
 * Display name, tagline and location start from the SyncManager values. On the save key, each
 * changed value is copied back, stored in SaveStore, and sent to the server if the platform is
 * active. Otherwise a store bit records that it was not sent. Every field change recomputes the
 * state of key 1035.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

public class ProfileForm extends MenuList {

	private Object nameField;
	private Object taglineField;
	private Object locationField;
	
	public ProfileForm(Screen parent) {
		super(parent, Messages.getMenuItem(1067));

		// 1034 is the save key and also the shortcut. handleKey saves nothing for any other key.
		addBindings(1034, 1035);

		shortcutKey = 1034;
		
		FormBuilder.addStringItemWithFont(this,
			Messages.getMessage(1128) + ": " + SyncManager.userName,
			Screen.TEXT_FONT
		);

		// Filled from DalsaTix.phoneNumber. No reference is kept, so handleKey never reads this
		// field back.
		FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(2210) + ":", DalsaTix.phoneNumber, 0, 25, false);

		nameField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(2209) + ":", SyncManager.userDisplayName, 0, 40, true);
		taglineField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(2204) + ":", SyncManager.userTagline, 0, 100, true);

		locationField = FormBuilder.addTextFieldItemWithoutHint(this, Messages.getMessage(2218) + ":", SyncManager.userLocation, 0, 50, true);
		FormBuilder.addStringItemWithFont(this,
			"\n" + Messages.getMenuItem(1011) + ":",
			Screen.TEXT_FONT
		);

		// Three lines: local count, remote count and their sum. For example, 3 local and 2 remote
		// give 5 on the last line.
		FormBuilder.addStringItem(this,
			StringUtils.formatCount(SyncManager.getLocalSyncFlags()) + Messages.getMessage(4350) + "\n"
			+ StringUtils.formatCount(SyncManager.getRemoteSyncFlags()) + Messages.getMessage(4351) + "\n"
			+ StringUtils.formatCount(SyncManager.getLocalSyncFlags() + SyncManager.getRemoteSyncFlags()) + Messages.getMessage(4352)
		);
	}

	/**
	 * Confirms without saving anything.
	 */
	public boolean handleConfirm() { return true; }

	public boolean handleKey(int key) {
		if (key != 1034) {
			activateLinkedTarget();
			return true;
		}

		// Each field is compared and written inside its own block on cityLock, so the SyncManager
		// value cannot change between the comparison and the update.
		synchronized (SyncManager.cityLock) {
			String value = FormBuilder.getItemText(nameField);
			// An unchanged value causes no store write, no send and no flag change.
			if (!StringUtils.sameValue(value, SyncManager.userDisplayName)) {
				SyncManager.userDisplayName = value;
				SaveStore.setString((short) 5, value);
				if (PlatformSupport.isActive()) {
					SyncManager.sendPair("set_displayname", value);
					// Sent now, so bit 3 of entry 10 is cleared. When the platform is inactive the
					// bit is set instead.
					SaveStore.setBitFlag((short) 10, (byte) 3, false);
				} else {
					SaveStore.setBitFlag((short) 10, (byte) 3, true);
				}
			}
		}

		synchronized (SyncManager.cityLock) {
			String value = FormBuilder.getItemText(taglineField);
			if (!StringUtils.sameValue(value, SyncManager.userTagline)) {
				SyncManager.userTagline = value;
				// Display name, tagline and location are saved to the store (entries 5, 17 and 18).
				SaveStore.setString((short) 17, value);
				if (PlatformSupport.isActive()) {
					SyncManager.sendPair("set_tagline", value);
				}
				// Same rule in one call: the bit is set exactly when the change could not be sent.
				SaveStore.setBitFlag((short) 11, (byte) 1, !PlatformSupport.isActive());
			}
		}

		synchronized (SyncManager.cityLock) {
			String value = FormBuilder.getItemText(locationField);
			if (!StringUtils.sameValue(value, SyncManager.userLocation)) {
				SyncManager.userLocation = value;
				SaveStore.setString((short) 18, value);
				if (PlatformSupport.isActive()) {
					SyncManager.sendPair("set_location", value);
				}
				SaveStore.setBitFlag((short) 11, (byte) 2, !PlatformSupport.isActive());
			}
		}

		// After saving, the save key ends the same way as any other key.
		activateLinkedTarget();
		return true;
	}

	public void handleChange(Object source, Object extra) {
		super.handleChange(source, extra);
		updateSaveState();
	}

	/**
	 * Reads the current text of the three fields. handleChange calls this after every edit.
	 */
	public void updateSaveState() {
		String name = FormBuilder.getItemText(nameField);
		String tagline = FormBuilder.getItemText(taglineField);
		String location = FormBuilder.getItemText(locationField);
		// Key 1035 is enabled only while a field differs from its stored value.
		setKeyDisabled(1035,
			!StringUtils.sameValue(name, SyncManager.userDisplayName) ||
			!StringUtils.sameValue(tagline, SyncManager.userTagline) ||
			!StringUtils.sameValue(location, SyncManager.userLocation)
		);
	}
}
