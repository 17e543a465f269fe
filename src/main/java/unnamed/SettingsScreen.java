package unnamed;

import com.dalsatix.main.DalsaTix;

/**
 * Settings form whose checkboxes mirror bit flags in SaveStore; several checkboxes show the
 * inverse of their stored flag, so reads and writes must keep the same polarity.
 */
public class SettingsScreen extends MenuList {
	private Object compactListOption;
	private Object extraOption = null;
	private Object reconnectOption;
	// created before the other options, right after the base screen is built
	private Object autoSignInOption = FormBuilder.addCheckBoxItem(this, Messages.getMessage(1123), !SaveStore.getBitFlag((short) 9, (byte) 1), false);
	private Object messageSoundOption;
	private Object directConnectionOption = null;

	public SettingsScreen(Screen parent) {
		super(parent, Messages.getMessage(2004));

		// The direct connection checkbox exists only when neither connected nor offline, so directConnectionOption
		// stays null otherwise and handleKey must guard it.
		if (!PlatformSupport.isBlocked && !PlatformSupport.isDisabled)
			directConnectionOption = FormBuilder.addCheckBoxItem(this, Messages.getMessage(3038), !SaveStore.getBitFlag((short) 9, (byte) 0), false);
		messageSoundOption = FormBuilder.addCheckBoxItem(this, Messages.getMessage(3036), !SaveStore.getBitFlag((short) 10, (byte) 7), false);
		compactListOption = FormBuilder.addCheckBoxItem(this, Messages.getMessage(3037), SaveStore.getBitFlag((short) 9, (byte) 2), false);
		// reconnectOption is only created on this device family and stays null elsewhere.
		if (DeviceProfile.isNokiaS40())
			reconnectOption = FormBuilder.addCheckBoxItem(this, Messages.getMessage(1130), SaveStore.getBitFlag((short) 9, (byte) 3), false);
		addBindings(1034, 1035);

		FormBuilder.addStringItemWithFont(this, "\n" + Messages.getMenuItem(1032) + " " + Messages.getMessage(1000) + ":", Screen.plainFont);
		FormBuilder.addStringItem(this, Messages.getMessage(3067));
		FormBuilder.addStringItem(this, Messages.formatMessage(3068, DeviceProfile.getPlatformName()) + " " + DalsaTix.version + " http://www.appmaker.example");

		String platform = System.getProperty("microedition.platform");
		if (!StringUtils.isEmpty(platform)) {
			FormBuilder.addStringItem(this, platform);
		}
		shortcutKey = 1034;
	}

	/**
	 * Command 1034 writes back only the flags whose checkbox differs from storage, then applies;
	 * every other code goes to the base menu.
	 */
	public boolean handleKey(int code) {
		switch (code) {

		case 1034: {

			boolean dirty = false;

			// The message sound checkbox shows the inverse of flag 10/7, so a mismatch with the negated
			// flag means the user toggled it.
			if (FormBuilder.isItemChecked(messageSoundOption) != (!SaveStore.getBitFlag((short) 10, (byte) 7))) {
				dirty = true;
				SaveStore.setBitFlag((short) 10, (byte) 7, !FormBuilder.isItemChecked(messageSoundOption));
			}
			if (FormBuilder.isItemChecked(compactListOption) != SaveStore.getBitFlag((short) 9, (byte) 2)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 2, FormBuilder.isItemChecked(compactListOption));
				// The accounts panel's compact mode follows the new value straight away, not
				// only after a restart.
				HomeScreen.getAccountsPanel().setCompactMode(FormBuilder.isItemChecked(compactListOption));
			}
			if (directConnectionOption != null && FormBuilder.isItemChecked(directConnectionOption) != (!SaveStore.getBitFlag((short) 9, (byte) 0))) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 0, !FormBuilder.isItemChecked(directConnectionOption));
				// Turning it on clears flag 9/7; turning it off clears flag 9/4 and disables
				// isOffline, so both dependents stay consistent.
				if (FormBuilder.isItemChecked(directConnectionOption)) {
					SaveStore.setBitFlag((short) 9, (byte) 7, false);
				} else {
					SaveStore.setBitFlag((short) 9, (byte) 4, false);
					PlatformSupport.isOffline = false;
				}
			}
			// the checkbox shows the inverted flag, so equality means it was toggled
			if (FormBuilder.isItemChecked(autoSignInOption) == SaveStore.getBitFlag((short) 9, (byte) 1)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 1, !FormBuilder.isItemChecked(autoSignInOption));
			}
			if (reconnectOption != null && FormBuilder.isItemChecked(reconnectOption) != SaveStore.getBitFlag((short) 9, (byte) 3)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 3, FormBuilder.isItemChecked(reconnectOption));
			}
			if (extraOption != null && FormBuilder.isItemChecked(extraOption) != SaveStore.getBitFlag((short) 9, (byte) 5)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 5, FormBuilder.isItemChecked(extraOption));
			}
			// The notice only appears when at least one flag really changed; the screen still
			// closes either way.
			if (dirty) {
				AlertBox.createSimpleAlert(null, Messages.getMessage(2005), -1, -1, null, 0).startTimeout(5, null, null);
			}
			activateLinkedTarget();
			return true;
		}
		}
		return super.handleKey(code);
	}

}
