package unnamed;

import com.dalsatix.main.DalsaTix;

/**
 * Settings form whose checkboxes mirror bit flags in SaveStore; several checkboxes show the
 * inverse of their stored flag, so reads and writes must keep the same polarity.
 */
public class SettingsScreen extends MenuList {
	private Object soundOption;
	private Object extraOption = null;
	private Object gpsOption;
	// created before the other options, right after the base screen is built
	private Object fullscreenOption = FormBuilder.addCheckbox(this, Messages.getString(1123), !SaveStore.getBitFlag((short) 9, (byte) 1), false);
	private Object imagesOption;
	private Object vibrateOption = null;

	public SettingsScreen(Screen parent) {
		super(parent, Messages.getString(2004));

		// The vibrate checkbox exists only when neither connected nor offline, so vibrateOption
		// stays null otherwise and handleCommand must guard it.
		if (!PlatformSupport.connected && !PlatformSupport.offline)
			vibrateOption = FormBuilder.addCheckbox(this, Messages.getString(3038), !SaveStore.getBitFlag((short) 9, (byte) 0), false);
		imagesOption = FormBuilder.addCheckbox(this, Messages.getString(3036), !SaveStore.getBitFlag((short) 10, (byte) 7), false);
		soundOption = FormBuilder.addCheckbox(this, Messages.getString(3037), SaveStore.getBitFlag((short) 9, (byte) 2), false);
		// gpsOption is only created on this device family and stays null elsewhere.
		if (DeviceProfile.isNokiaS40())
			gpsOption = FormBuilder.addCheckbox(this, Messages.getString(1130), SaveStore.getBitFlag((short) 9, (byte) 3), false);
		setCommands(1034, 1035);

		FormBuilder.addText(this, "\n" + Messages.getLabel(1032) + " " + Messages.getString(1000) + ":", Screen.plainFont);
		FormBuilder.addLabel(this, Messages.getString(3067));
		FormBuilder.addLabel(this, Messages.formatString(3068, DeviceProfile.getPlatformName()) + " " + DalsaTix.e + " http://www.appmaker.example");

		String platform = System.getProperty("microedition.platform");
		if (!StringUtils.isEmpty(platform)) {
			FormBuilder.addLabel(this, platform);
		}
		defaultCommand = 1034;
	}

	/**
	 * Command 1034 writes back only the flags whose checkbox differs from storage, then applies;
	 * every other code goes to the base menu.
	 */
	public boolean handleCommand(int code) {
		switch (code) {

		case 1034: {

			boolean dirty = false;

			// The images checkbox shows the inverse of flag 10/7, so a mismatch with the negated
			// flag means the user toggled it.
			if (FormBuilder.getValue(imagesOption) != (!SaveStore.getBitFlag((short) 10, (byte) 7))) {
				dirty = true;
				SaveStore.setBitFlag((short) 10, (byte) 7, !FormBuilder.getValue(imagesOption));
			}
			if (FormBuilder.getValue(soundOption) != SaveStore.getBitFlag((short) 9, (byte) 2)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 2, FormBuilder.getValue(soundOption));
				// The menu panel's compact mode follows the new sound value straight away, not
				// only after a restart.
				HomeScreen.getMenuPanel().setCompactMode(FormBuilder.getValue(soundOption));
			}
			if (vibrateOption != null && FormBuilder.getValue(vibrateOption) != (!SaveStore.getBitFlag((short) 9, (byte) 0))) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 0, !FormBuilder.getValue(vibrateOption));
				// Turning vibrate on clears flag 9/7; turning it off clears flag 9/4 and disables
				// autoConnect, so both dependents stay consistent.
				if (FormBuilder.getValue(vibrateOption)) {
					SaveStore.setBitFlag((short) 9, (byte) 7, false);
				} else {
					SaveStore.setBitFlag((short) 9, (byte) 4, false);
					PlatformSupport.autoConnect = false;
				}
			}
			// the checkbox shows the inverted flag, so equality means it was toggled
			if (FormBuilder.getValue(fullscreenOption) == SaveStore.getBitFlag((short) 9, (byte) 1)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 1, !FormBuilder.getValue(fullscreenOption));
			}
			if (gpsOption != null && FormBuilder.getValue(gpsOption) != SaveStore.getBitFlag((short) 9, (byte) 3)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 3, FormBuilder.getValue(gpsOption));
			}
			if (extraOption != null && FormBuilder.getValue(extraOption) != SaveStore.getBitFlag((short) 9, (byte) 5)) {
				dirty = true;
				SaveStore.setBitFlag((short) 9, (byte) 5, FormBuilder.getValue(extraOption));
			}
			// The notice only appears when at least one flag really changed; applyChanges still
			// runs either way.
			if (dirty) {
				AlertDialogWidget.createSimpleAlert(null, Messages.getString(2005), -1, -1, null, 0).startTimeout(5, null, null);
			}
			applyChanges();
			return true;
		}
		}
		return super.handleCommand(code);
	}

}
