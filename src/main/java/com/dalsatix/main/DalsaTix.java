/*
 * MIDlet entry point that gathers startup settings and wraps the shared Display. The constructor
 * reads each setting from the JAD through Messages, lets a non-empty application property replace
 * it, and pushes the results into static fields of SyncManager, DeviceProfile, SocketClient and
 * PlatformSupport. Lifecycle callbacks forward to PlatformSupport. The static helpers switch
 * screens, track the last shown screen and a suspended flag, and call platform services. Those
 * helpers use instance and display, which only the constructor sets, so they must not run before
 * it.
 */
package com.dalsatix.main;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import unnamed.AlertManager;
import unnamed.App;
import unnamed.CanvasPainter;
import unnamed.DeviceProfile;
import unnamed.Messages;
import unnamed.PlatformSupport;
import unnamed.SocketClient;
import unnamed.StringUtils;
import unnamed.SyncManager;

/*
 *  Application MIDlet: reads the JAD configuration and manages the display.
 *
 */

public class DalsaTix extends MIDlet {
	/**
	 * Default, replaced only by a non-empty SignUpURL from the JAD or from the application
	 * properties.
	 */
	public static String signUpUrl = "http://www.signup.example/";
	public static String promoCode;
	public static String dnsPrefix;
	public static String userId;
	private static String updateUrl;
	public static boolean dialViaEqo = false;
	private static Display display;

	public static String phoneNumber = null;
	public static boolean wasPaused = false;
	/**
	 * destroyApp and exit share these two flags. cleanedUp makes shutdown run at most once, and
	 * destroying keeps exit from calling notifyDestroyed while the system is already destroying
	 * the MIDlet.
	 */
	private boolean destroying;
	private boolean cleanedUp;
	/**
	 * Tells the first startApp, which starts the login, apart from later calls, which may resume.
	 */
	public boolean started = false;

	public static String version;
	// The server's version string, kept in store slot 15.
	public static String serverVersion = "";

	/**
	 * Set by the constructor. requestExit, openUrl and openUpdatePage dereference it.
	 */
	private static DalsaTix instance;
	
	public DalsaTix() {
		instance = this;
		dnsPrefix = Messages.getJadProperty("dnsPrefix");
		String dnsSuffix = Messages.getJadProperty("dnsSuffix");
		String vendorTarget = Messages.getJadProperty("VendorTarget");
		int serverCount = StringUtils.parseInt(Messages.getJadProperty("numServers"));
		// Any parsed value below 1 becomes 1, so at least one server is always configured.
		if (serverCount < 1) { serverCount = 1; }
		int startingServer = StringUtils.parseInt(Messages.getJadProperty("startingServer"));
		if (startingServer < 0) { startingServer = 0; }
		promoCode = Messages.getJadProperty("promocode");
		updateUrl = Messages.getJadProperty("UpdateURL");
		String jadValue = Messages.getJadProperty("SignUpURL"); 
		if (!StringUtils.isEmpty(jadValue)) { signUpUrl = jadValue; }
		// Every JAD lookup happens before this clear. After it, settings come only from
		// getAppProperty.
		Messages.clearJadProperties();
		phoneNumber = getAppProperty("PhoneNumber");
		if (phoneNumber == null) {
			phoneNumber = "";
		}
		// A number without a leading plus gets one, e.g. "123" becomes "+123". A missing property
		// stays "".
		if (!phoneNumber.startsWith("+") && !StringUtils.isEmpty(phoneNumber))
			phoneNumber = "+" + phoneNumber;

		// application properties override the defaults read above
		String value = getAppProperty("dnsPrefix");
		if (!StringUtils.isEmpty(value)) {
			dnsPrefix = value;
		}
		
		value = getAppProperty("dnsSuffix");
		if (!StringUtils.isEmpty(value)) {
			dnsSuffix = value;
		}
		
		value = getAppProperty("VendorTarget");
		if (!StringUtils.isEmpty(value)) {
			vendorTarget = value;
		}
		
		value = getAppProperty("numServers");
		if (!StringUtils.isEmpty(value)) {
			serverCount = StringUtils.parseInt(value);
			// Clamped again because this assignment replaces the value already clamped above.
			if (serverCount < 1) { serverCount = 1; }
		}

		value = getAppProperty("startingServer");
		if (!StringUtils.isEmpty(value)) {
			startingServer = StringUtils.parseInt(value);
			if (startingServer < 0) { startingServer = 0; }
		}

		value = getAppProperty("UpdateURL");
		if (!StringUtils.isEmpty(value)) {
			updateUrl = value;
		}
		
		value = getAppProperty("SignUpURL");
		if (!StringUtils.isEmpty(value)) {
			signUpUrl = value;
		}
		
		value = getAppProperty("promocode");
		if (!StringUtils.isEmpty(value)) {
			promoCode = value;
		}
	
		String certificate;
		String signingPrefix;

		SyncManager.dnsPrefix = dnsPrefix;
		SyncManager.dnsSuffix = dnsSuffix;

		// Runs after the overrides, so it sees the final vendor target.
		DeviceProfile.detectPlatform(vendorTarget);

		SyncManager.serverCount = serverCount;
		SyncManager.serverBaseIndex = startingServer;
		
		certificate = getAppProperty("MIDlet-Certificate-1-1");
		version = getAppProperty("MIDlet-Version");
		// The prefix is "s-" when the certificate property is present and "u-" otherwise. A signed
		// build with version "1.2" reports "mobileclient-j2me_s-1.2".
		signingPrefix = StringUtils.isEmpty(certificate) ? "u-" : "s-";
		SyncManager.clientVersion = "mobileclient-j2me_" + signingPrefix + version;
		
		userId = StringUtils.nonNull(getAppProperty("NelturaUserId"));
		SyncManager.userName = userId;

		value = getAppProperty("tcpport");
		if (!StringUtils.isEmpty(value)) {
			SocketClient.port = StringUtils.parseInt(value);
			// The port changes only when the property is set. A parse result of Integer.MIN_VALUE
			// falls back to 8585.
			if (SocketClient.port == Integer.MIN_VALUE) { SocketClient.port = 8585; }
		}
		
		value = getAppProperty("transportmode");
		if (!StringUtils.isEmpty(value)) {
			// Compared lower-cased, so "TCP" also matches. Values other than tcp or http leave
			// both flags untouched.
			if (value.toLowerCase().equals("tcp")) {
				PlatformSupport.isBlocked = true;
			} else if (value.toLowerCase().equals("http")) {
				PlatformSupport.isDisabled = true;
			}
		}

		value = getAppProperty("dialviaEQO");
		if (!StringUtils.isEmpty(value)) {
			// Only the exact strings "0" and "false" clear the flag. compareTo is case-sensitive,
			// so "FALSE" does not.
			if (value.compareTo("0") == 0 || value.compareTo("false") == 0) { SyncManager.contactsEnabled = false; }
		}
		
		CanvasPainter.loadImages();
		// Obtained last. The static display helpers dereference it.
		display = Display.getDisplay(this);
	}
	
	public void startApp() {
		if (!started) {
			PlatformSupport.tryStartLogin();
		} else if (wasPaused || DeviceProfile.isMotorolaFamily()) {
			suspended = false;
			PlatformSupport.tryResume();
		}

		started = true;
		wasPaused = false;
		suspended = false;
	}

	public void pauseApp() {
		// Without multimedia support the pause is not recorded, so the next startApp resumes only
		// on the device-family condition.
		if (!DeviceProfile.supportsMultiMedia()) { return; }
		wasPaused = true;
		PlatformSupport.handleEvent(8);
	}

	public void destroyApp(boolean unconditional) {
		// Set before the cleanup check, so a concurrent exit() will not call notifyDestroyed
		// during destruction.
		destroying = true;
		if (!cleanedUp) {
			cleanedUp = true;
			PlatformSupport.shutdown();
		}
	}
	
	public static void requestExit() {
		instance.exit();
	}
	
	private void exit() {
		// Marks cleanup done, so a following destroyApp skips PlatformSupport.shutdown.
		cleanedUp = true;
		if (!destroying) { notifyDestroyed(); }
	}

	public static void reset() {
	}

	public static boolean isSupported() {
		return true;
	}
	public static int getUnsetId() {
		return -1;
	}
	public static int getUnsetCode() {
		return -1;
	}

	public static boolean openUrl(String url) {
		boolean mustExit = false;
		
		try {
			// platformRequest returns true when the MIDlet must exit before the request can be
			// served. Both failure paths show the same toast and return false.
			mustExit = instance.platformRequest(url);
		} catch (ConnectionNotFoundException ex) {
			AlertManager.showToast("Cannot make call!");
		} catch (Throwable ex) {
			AlertManager.showToast("Cannot make call!");
		}
		
		return mustExit;
	}
	
	public static void openUpdatePage() {
		if (DeviceProfile.canOpenUpdatePage()) {
			try {
				// The user name and server token are appended as query parameters. A
				// ConnectionNotFoundException is ignored, and shutdown below runs whether or not
				// the page opened.
				instance.platformRequest(updateUrl + "?eqoid=" + SyncManager.userName + "&sid=" + SyncManager.serverToken);
			} catch (ConnectionNotFoundException ex) {
			}
		}
		PlatformSupport.shutdown();
	} 
	
	public static boolean vibrate(int duration) {
		try {
			// Display rejects a negative duration with IllegalArgumentException, which is reported
			// here as false.
			return display.vibrate(duration);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	public static boolean flashBacklight(int duration) {
		try {
			return display.flashBacklight(duration);
		} catch (IllegalArgumentException ex) {
			return false;
		}
	}

	public static boolean isSupportedFeature(int key) {
		return true;
	}

	/**
	 * Changed only by showScreen. suspendDisplay clears the display without clearing this, so
	 * resumeDisplay can restore it.
	 */
	private static Displayable currentScreen; 
	private static boolean suspended;

	public static void onCanvasShown(Canvas canvas) {
		suspended = false;
		// Suspension always clears. The lock refresh runs only on touch platforms with an active
		// session.
		if (!DeviceProfile.isTouchPlatform() || !PlatformSupport.sessionActive) { return; }
		App.getLock().updateIfIdle();
	}

	public static void onCanvasHidden(Canvas canvas) {
		// Records suspension only when the hidden canvas is the tracked screen and PlatformSupport
		// reports no connection.
		if (currentScreen != canvas || PlatformSupport.isConnected()) { return; }
		suspended = true;
	}

	public static boolean isCurrent(Displayable s) {
		if (currentScreen == s) { return true; }
		return false;
	}
	
	public static Object getCurrentScreen() {
		return currentScreen;
	}
	
	public static void showScreen(Displayable s) {
		if (s == null) { return; }
		// Showing the same screen again is skipped on one device family, so it does not reset the
		// display there.
		if (s == currentScreen && DeviceProfile.isNokiaESeries()) { return; }
		display.setCurrent(s);
		currentScreen = s;
	}

	public static void removeCommands(Object object, Object[] commands) {
		Displayable d = (Displayable)object;
		for (int i = 0; commands != null && i < commands.length; i++) {
			d.removeCommand((Command)commands[i]);
		}
		// The screen is re-shown only when at least one command was removed. A null or empty array
		// changes nothing.
		if (commands != null && commands.length > 0) { showScreen(d); }
	}	

	public static void addCommands(Object object, Object[] commands) { 
		Displayable d = (Displayable)object;
		for (int i = 0; commands != null && i < commands.length; i++) {
			d.addCommand((Command)commands[i]);
		}
		if (commands != null && commands.length > 0) { showScreen(d); }
	}   

	public static boolean isSuspended() {
		return suspended;
	}
	
	public static void suspendDisplay() {
		if (!DeviceProfile.canClearDisplay()) { return; }
		suspended = true;
		// In MIDP, setCurrent(null) asks the device to move the application to the background.
		display.setCurrent(null);
	}

	public static void resumeDisplay(Displayable d) {
		suspended = false;
		// With no argument the last tracked screen returns. showScreen ignores null if nothing has
		// been shown yet.
		if (d == null) { d = currentScreen; }
		showScreen(d);
	}

	public static void showItem(Item item) {
		display.setCurrentItem(item);
	}

	public static void clearState() {
	}

	/** Battery level in percent for the status bar; -1 = unknown, nothing is drawn. */
	public static int getBatteryLevel() {
		return -1;
	}

	/** Signal strength in dBm for the status bar; -1 = unknown, nothing is drawn. */
	public static int getSignalStrength() {
		return -1;
	}


}
