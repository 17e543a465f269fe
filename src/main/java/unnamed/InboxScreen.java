/*
 * Screen showing message entries, one TextItem per ListItem, in bold while isFolder is false and
 * plain afterwards. Commands go through handleKey in this order: the list first, then the fixed
 * codes, then the pending-delete mode, then connection commands, then the base class. Deleting one
 * or all entries takes two steps: the command opens a confirmation alert and sets mode, and the
 * next command that reaches handleModeCommand either deletes or drops it. Entries are ordered by
 * sortOrder through KeyComparator, and onLeave shows deferred inbox-full alerts and list resets.
 */
package unnamed;

import java.util.Enumeration;

public class InboxScreen extends Screen implements KeyComparator {
	/**
	 * mode holds one of these values; MODE_NONE means no confirmation is pending.
	 */
	public static int MODE_NONE = -1;
	private static int MODE_CLEAR_ALL = 0;
	public static int MODE_DELETE_ONE = 1;

	public ListSelectionView history;
	public int mode = MODE_NONE;

	private boolean fullAlertPending;
	private boolean pendingReturn;
	/**
	 * Key stored by setKey and compared against in compareToKey.
	 */
	private Object sortOrder;
	/**
	 * Alert opened by 1039 or 1060; exitMode closes it and clears the field.
	 */
	private AlertBox confirmAlert;

	public InboxScreen(Screen parent) {
		super(parent, null);

		history = new ListSelectionView(this, null);
		history.keepSelection = false;

		// refreshCommands recomputes the flag of each of these bindings through setKeyDisabled.
		addPrimaryBinding(1064);
		addPrimaryBinding(1043);
		addPrimaryBinding(1027);
		addPrimaryBinding(1039);
		addPrimaryBinding(1060);

		addSecondaryBinding(1050);
		addSecondaryBinding(1051);
		addSecondaryBinding(1067);
		addSecondaryBinding(1007);
		addSecondaryBinding(1000);
		attachToParent(history);
	}

	/**
	 * valid flashes this screen's tab for non-folder pages. inboxFull alerts at once
	 * if the screen is already selected, otherwise it sets fullAlertPending and onLeave shows the
	 * alert later.
	 */
	public void addMessage(ListItem page, boolean valid, boolean inboxFull) {
		if (valid) {

			HomeScreen home = HomeScreen.getInstance();
			int index = home.indexOfItem(this);
			if (!page.isFolder) {
				// An unselected tab, or any tab while the app is paused, is flashed with -1; a
				// selected tab gets 2.
				if (!home.isSelected(index) || App.getInstance().isPaused()) {
					home.selectTab(index, true, -1);
				} else {
					if (home.isSelected(index))
						home.selectTab(index, true, 2);
				}
				// pendingReturn makes onLeave reset the selection to the first entry when the tab
				// was not selected.
				pendingReturn = !home.isSelected(index);
			}
			if (inboxFull) {
				if (home.isSelected(index)) {
					AlertBox.createSimpleAlertFromResources(4055, 4109, -1, -1, null, 3);
				} else {
					fullAlertPending = true;
				}
			}
		}
		// The entry is inserted whether or not valid is set.
		history.insertItem(createPageEntry(page));
	}

	public InboxMessageScreen getMessageScreen() {
		if (getRoot() instanceof InboxMessageScreen) {
			return (InboxMessageScreen) getRoot();
		}
		return null;
	}

	public void removeEntry(ListItem page) {
		history.addObject(page);
	}

	private TextItem createPageEntry(ListItem page) {
		int style = page.isFolder ? Screen.plainFont : Screen.boldFont;
		TextItem entry = new TextItem(page, style, style);
		entry.setWrapEnabled(false);
		return entry;
	}

	public static String getPageTitle(ListItem page) {
		// Uses displayName when it is non-empty, otherwise name.
		return StringUtils.isEmpty(page.displayName) ? page.name : page.displayName;
	}

	public void refreshCommands() {
		// 1060, 1039 and 1064 follow whether the list has entries. 1043 and 1027 also need a
		// named, unhidden entry with no subtitle or mime type, and 1027 further needs
		// contactsEnabled.
		setKeyDisabled(1060, history.getCount() > 0);
		setKeyDisabled(1039, history.getCount() > 0);

		if (history.getCount() > 0) {
			ListItem page = (ListItem) history.getSelectedValue();
			setKeyDisabled(1043,
					(!StringUtils.isEmpty(page.name)) && StringUtils.isEmpty(page.subtitle) && StringUtils.isEmpty(page.mimeType) && !page.hidden);
			setKeyDisabled(1027,
					SyncManager.contactsEnabled && (!StringUtils.isEmpty(page.name)) && StringUtils.isEmpty(page.subtitle) && StringUtils.isEmpty(page.mimeType) && !page.hidden);
		} else {
			setKeyDisabled(1043, false);
			setKeyDisabled(1027, false);
		}
		// 1050 and 1051 always get opposite flags: inactive and not connecting gives 1050 true and
		// 1051 false.
		if (!PlatformSupport.isActive() && !PlatformSupport.isConnecting()) {
			setKeyDisabled(1050, true);
			setKeyDisabled(1051, false);
		} else {
			setKeyDisabled(1051, true);
			setKeyDisabled(1050, false);
		}

		setKeyDisabled(1064, history.getCount() > 0);
	}

	/**
	 * The history list gets the first chance at every command. Unmatched codes go to mode
	 * handling, then connect and disconnect, then the base class.
	 */
	public boolean handleKey(int code) {

		if (history.handleKey(code)) {
			return true;
		}
		System.gc();
		switch (code) {

		case 1064:

			openSelectedPage();
			break;

		case 1027: {

			ListItem page = (ListItem) history.getSelectedValue();
			// authz is true only for a contact that exists, is online and is a member; it picks
			// byte 1, otherwise 2.
			PhoneContact ci = (PhoneContact) SyncManager.contactsById.get(page.name);
			boolean authz = ci != null && ci.online && ci.isMember();

			SyncManager.requestContact(page.name, page.displayName, null, (byte) 1, authz ? (byte) 1 : (byte) 2, false);
			break;
		}

		case 1039: {

			ListItem page = (ListItem) history.getSelectedValue();
			String intro = Messages.getMessage(4101);
			confirmAlert = AlertBox.createIconAlert(Messages.getMessage(2123), intro, 1034, 1035, this, 3);
			// mode is set after the alert exists, and the next code that reaches the default
			// branch ends it.
			mode = MODE_DELETE_ONE;
			break;
		}

		case 1043: {

			ListItem page = (ListItem) history.getSelectedValue();

			MenuList list = (MenuList) FormDialogs.showTextBox(new int[] { 1053, 1035, 1058 }, Messages.formatMessage(2126, getPageTitle(page)), null, 400, 32, new Object[] { null, page.name, new Byte((byte) 0), null });
			// When a list comes back, 1058 is marked as a no-refresh key on it.
			if (list != null) {
				list.addNoRefreshKeys(new int[] { 1058 });
			}
			break;
		}

		case 1060: {

			String confirmText = Messages.getMessage(4100);
			confirmAlert = AlertBox.createIconAlert(Messages.getMessage(2122), confirmText, 1034, 1035, this, 3);
			mode = MODE_CLEAR_ALL;
			break;
		}

		case 1067:
			AlertManager.showProfileForm(this);
			break;

		case 1007:
			SettingsScreen settings = new SettingsScreen(this);
			history.attachToParent(settings);
			break;

		case 1000:
			EventDispatcher.scheduleJob(2, 10L, null);
			break;

		default: {

			// Mode handling runs before connection commands, so while a confirmation is pending,
			// 1050 or 1051 only ends the mode. Codes with their own case, such as 1064, run
			// without ending it.
			if (handleModeCommand(code)) {
				return true;
			}
			if (handleConnectionCommand(code)) {
				return true;
			}
			return super.handleKey(code);
		}
		}
		return true;
	}

	/**
	 * When the list is the root, backing out also opens the selected entry.
	 */
	public boolean goBack() {
		if (history != getRoot()) {
			return super.goBack();
		}
		super.goBack();
		openSelectedPage();
		return true;
	}

	private boolean handleConnectionCommand(int code) {
		switch (code) {
		case 1050:
			PlatformSupport.retryIndex = 0;
			PlatformSupport.handleEvent(0);
			break;

		case 1051:
			PlatformSupport.stopSession(false);
			break;

		default:
			return false;
		}
		return true;
	}

	/**
	 * Pushes a detail screen for the selection. The first time, the entry is swapped for a
	 * plain-font item and reselected, then persisted through deleteEntry(comment) and saveItem.
	 * Setting isFolder makes later opens only push the detail screen.
	 */
	private void openSelectedPage() {
		ListItem page = (ListItem) history.getSelectedValue();
		if (page == null) {
			return;
		}
		pushDetail(page);
		if (!page.isFolder) {
			page.isFolder = true;
			int style = Screen.plainFont;
			TextItem entry = new TextItem(page, style, style);
			entry.setWrapEnabled(false);
			history.addObject(page);
			history.insertItem(entry);
			history.selectObject(entry);

			SyncManager.deleteEntry(page.comment);
			AccountStore.saveItem(page);
		}
	}

	/**
	 * Any command, not only 1034, ends an active mode; only 1034 deletes.
	 */
	private boolean handleModeCommand(int code) {
		if (mode == MODE_CLEAR_ALL) {
			if (code == 1034) {
				synchronized (this) {
					AlertManager.deleteMessages(history.getItemsArray(true));
				}
			}
			exitMode(true);
		} else if (mode == MODE_DELETE_ONE) {
			if (code == 1034) {
				AlertManager.deleteMessage((ListItem) history.getSelectedValue());
			}
			exitMode(true);
		} else {
			return false;
		}
		return true;
	}

	private void exitMode(boolean keepPage) {
		mode = MODE_NONE;

		if (confirmAlert != null) {
			confirmAlert.close(keepPage);
		}
		confirmAlert = null;
	}

	private void pushDetail(ListItem page) {
		InboxMessageScreen detail = new InboxMessageScreen(this, page);
		history.attachToParent(detail);
	}

	/**
	 * Compares obj with the key from setKey, using the same reversed order as compareItems.
	 */
	public int compareToKey(Object obj) {
		return compareItems(obj, sortOrder);
	}

	/**
	 * The arguments are swapped: the sign comes from v2's sortOrder against v1's. Example: v1 at 5
	 * and v2 at 3 give o1 = 3 < o2 = 5, so the result is -1.
	 */
	public int compareItems(Object v1, Object v2) {
		ListItem o1 = (ListItem) TreeNode.unwrapValue(v2);
		ListItem o2 = (ListItem) TreeNode.unwrapValue(v1);
		if (o1.sortOrder == o2.sortOrder) {
			return 0;
		} else if (o1.sortOrder > o2.sortOrder) {
			return 1;
		}
		return -1;
	}

	public void setKey(Object order) {
		this.sortOrder = order;
	}

	public void onLeave() {
		super.onLeave();

		// The deferred alert appears only if the list is the root at that moment; otherwise the
		// flag stays set for a later onLeave.
		if (getRoot() == history && fullAlertPending) {
			fullAlertPending = false;
			AlertBox.createSimpleAlertFromResources(4055, 4109, -1, -1, null, 3);
		}
		if (pendingReturn && history.getCount() > 0) {
			history.selectIndex(0);
		}
		// pendingReturn is cleared even when the list is empty and nothing was selected.
		pendingReturn = false;
	}

	public void reloadPages() {
		for (Enumeration e = SyncManager.contactsByKey.elements(); e.hasMoreElements();) {
			ListItem page = (ListItem) e.nextElement();
			// Adds every contact-store item that is not yet listed and not readOnly; the first
			// entry is then selected.
			if (history != null && !history.containsObject(page) && !page.readOnly) {
				history.insertItem(createPageEntry(page));
			}
		}
		if (history.getCount() > 0) {
			history.selectIndex(0);
		}
	}

	/**
	 * While the list is the root, the title matches getPageTitle for the selected entry.
	 */
	public String getTitle() {
		if (getRoot() != history) {
			return super.getTitle();
		}
		if (history.getCount() > 0) {
			ListItem page = (ListItem) history.getSelectedValue();
			return StringUtils.isEmpty(page.displayName) ? page.name : page.displayName;
		}
		return super.getTitle();
	}
}
