/*
 * Carries an action code and a payload, and acts either as a command handler (handleCommand) or as
 * postponed work (run), each switching on the code. The payload's shape depends on the code: a
 * list view, an account, or an Object[] whose slots hold fixed types. Code 39 drives a multi-step
 * country and city picker in runSignupStep. That picker keeps its state in a Hashtable stored back
 * into payload, with KEY_STEP naming the next step. It re-enters through scheduled jobs given this
 * object, through direct recursion, or through handleCommand(1034).
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Represents a menuItem/signupState/Selectable action
 *  that is postponed.
 */
public class DeferredAction implements Selectable, Runnable {
	/**
	 * Codes 2 to 49 have branches in handleCommand and codes 101 to 113 in run; a code without a
	 * branch does nothing in either method.
	 */
	public int actionCode;
	/**
	 * Cast differently per code, so it must be built to match the code; runSignupStep replaces a
	 * null payload with its state table.
	 */
	private Object payload;
	private boolean dismissable;

	/**
	 * Keys into the state table runSignupStep keeps as payload; KEY_STEP maps to an Integer step
	 * and the other keys hold the dialog and the country and city values chosen so far.
	 */
	public static final Integer KEY_DIALOG = new Integer(1);
	public static final Integer KEY_STEP = new Integer(2);
	public static final Integer KEY_COUNTRY_NAME = new Integer(3);
	public static final Integer KEY_COUNTRY_CODE = new Integer(4);
	public static final Integer KEY_COUNTRY_ID = new Integer(5);
	public static final Integer KEY_PHONE_PREFIX = new Integer(6);
	/**
	 * Set to an empty string when the other entry is chosen and removed on the next confirm in
	 * step 11; while present, step 10 falls back to preselecting the other item.
	 */
	public static final Integer KEY_SELECTED = new Integer(7);
	/**
	 * Holds the id of the country whose cities were last requested, so picking that country again
	 * reuses SyncManager.cityCodes instead of scheduling a fetch.
	 */
	public static final Integer KEY_LAST_COUNTRY = new Integer(8);
	public static final Integer KEY_CITY = new Integer(9);
	public static final Integer KEY_CITY_CODE = new Integer(10);
	public static final Integer KEY_EXTRA = new Integer(11);
	public static final Integer KEY_EXTRA_TWO = new Integer(12);

	/** Alert shown while a signup request is pending. */
	private AlertBox pendingDialog;

	/** Create deferred action
	@param actionCode action identifier
	@param payload action payload */
	public DeferredAction(int actionCode, Object payload) {
		this.actionCode = actionCode;
		this.payload = payload;

		// Codes 24, 29 and 100 start with isSelected false; every other code starts true.
		switch (actionCode) {
		case 24:
		case 29:
		case 100:
			dismissable = false;
			break;
		default:
			dismissable = true;
		}
	}

	/** Get payload associated with this action. */
	public Object getPayload() {
		return payload;
	}

	/** Handles a command chosen for this action. */
	public boolean handleCommand(int keyCode) {
		// Interprets keyCode as the command chosen for this action's code; the result is true on
		// every path.
		switch (actionCode) {
		case 45:
			ListSelectionView selectionView = (ListSelectionView) payload;
			if (keyCode == 1034) {
				ToggleItem choiceItem = null;
				// Removes each element of EventDispatcher.items that is missing from the view or
				// unchecked there; i-- revisits the slot the next element shifted into. E.g. items
				// [a, b, c] with only b checked leaves [b].
				for (int i = 0; i < EventDispatcher.items.size(); i++) {
					int itemIndex = selectionView.indexOfObject(EventDispatcher.items.elementAt(i));
					choiceItem = null;
					if (itemIndex != -1) {
						choiceItem = (ToggleItem) selectionView.getItemAt(itemIndex);
					}
					if (choiceItem != null && choiceItem.checked) {
						continue;
					}
					EventDispatcher.items.removeElementAt(i);
					i--;
				}

				selectionView.activateLinkedTarget();
				EventDispatcher.scheduleJob(17, 10L, new Integer(2));
			} else if (keyCode == 1109 || keyCode == 1110) {
				// 1109 checks every item and 1110 unchecks every item.
				for (int i = 0; i < selectionView.getCount(); i++) {
					ToggleItem choiceItem = (ToggleItem) selectionView.getItemAt(i);
					choiceItem.setChecked(keyCode == 1109);
				}
			} else if (keyCode == 1035) {
				selectionView.activateLinkedTarget();
				EventDispatcher.reset();
			}
			break;
		case 22:
			ListSelectionView chatSelection = (ListSelectionView) payload;
			switch (keyCode) {
			case 1034:
				Object[] items = chatSelection.getVisibleItems(true);
				Vector chatItems = new Vector();
				String accountName = null;
				// Only the account name of the last checked ContactEntry is sent. It stays null
				// when none is checked.
				for (int i = 0; i < items.length; i++) {
					ToggleItem toggleItem = (ToggleItem) items[i];
					if (toggleItem.checked) {
						// PhoneContact values add their phone number and ContactEntry values their
						// name; other value types are skipped.
						if (toggleItem.getValue() instanceof PhoneContact) {
							chatItems.addElement(((PhoneContact) toggleItem.getValue()).getPhoneNumber());
						} else if (toggleItem.getValue() instanceof ContactEntry) {
							ContactEntry contactEntry = (ContactEntry) toggleItem.getValue();
							chatItems.addElement(contactEntry.name);
							accountName = contactEntry.account.info.name;
						}
					}
				}
				chatSelection.activateLinkedTarget();
				// When nothing was checked the linked target is still activated, but nothing is
				// sent.
				if (chatItems.size() > 0) {
					SyncManager.sendContactList(chatItems, accountName);
				}
				break;
			case 1109:
			case 1110:
				items = chatSelection.getVisibleItems(true);
				for (int i = 0; i < items.length; i++) {
					((ToggleItem) items[i]).setChecked((keyCode == 1109));
				}
				break;
			default:
				chatSelection.activateLinkedTarget();
				break;
			}
			break;
		case 23:
			// The linked target is activated for every key, before any confirmation is built.
			chatSelection = (ListSelectionView) payload;
			chatSelection.activateLinkedTarget();
			if (keyCode == 1034) {
				// The first checked name follows a newline and later ones a comma. E.g. checked A
				// and B give the text of message 3101 followed by "\nA,B".
				StringBuffer chatMessage = new StringBuffer(Messages.getMessage(3101));
				Object[] allItems = chatSelection.getVisibleItems(false);
				Vector checkedContacts = new Vector();
				boolean hasPrevious = false;
				for (int i = 0; i < allItems.length; i++) {
					if (((ToggleItem) allItems[i]).checked) {
						PhoneContact contact = (PhoneContact) ((ToggleItem) allItems[i]).getValue();
						chatMessage.append(((hasPrevious) ? "," : "\n") + contact.getResolvedName());
						hasPrevious = true;
						checkedContacts.addElement(contact);
					}
				}
				// The alert's DeferredAction(11) schedules job 5 with the checked contacts when
				// 1039 is chosen.
				if (checkedContacts.size() > 0) {
					AlertBox.createIconAlert(null, chatMessage.toString(), 1039, 1035,
							new DeferredAction(11, checkedContacts), 3);
				}
			}
			break;
		case 35:
			// Payload is {selection view, form}; on 1044 the selected string is inserted into item
			// 0 of the form.
			Object[] chatEvent = (Object[]) payload;
			chatSelection = (ListSelectionView) chatEvent[0];
			MenuList chatForm = (MenuList) chatEvent[1];
			if (keyCode == 1044) {
				String statusText = (String) chatSelection.getSelectedValue();
				if (statusText != null) {
					FormBuilder.insertItemText(chatForm.getItem(0), statusText, -1, true);
				}
			}
			chatSelection.activateLinkedTarget();
			break;
		case 28:
			if (keyCode == 1034) {
				AccountListScreen menu = (AccountListScreen) ((Object[]) payload)[0];
				Vector v = (Vector) ((Object[]) payload)[1];
				menu.showCellList(null, v);
			}
			break;
		case 46:
			// Payload slots are name, detail, extra, a Byte type and a Boolean flag; the key code
			// itself is passed on to pick the change.
			String contactName = (String) ((Object[]) payload)[0];

			String detail = (String) ((Object[]) payload)[1];
			String extra = (String) ((Object[]) payload)[2];
			byte contactType = ((Byte) ((Object[]) payload)[3]).byteValue();
			boolean enabled = ((Boolean) ((Object[]) payload)[4]).booleanValue();

			switch (keyCode) {
			case 1100:
			case 1101:
			case 1102:
				SyncManager.applyContactType(contactName, detail, extra, contactType, enabled, keyCode);
				break;
			case 1080:
			case 1081:
			case 1082:
				SyncManager.applyContactFlags(contactName, detail, extra, enabled, keyCode);
				break;
			default:
				break;
			}
			break;
		case 47:
			if (keyCode == 1034) {
				EventDispatcher.scheduleJob(17, 10L, null);
			}
			break;
		case 48:
			// Clears the pending flag before dismissing, so repeated commands dismiss only once.
			if (AlertManager.detailsPending) {
				AlertManager.detailsPending = false;
				AlertManager.dismissPending();
			}
			break;
		case 49:
			if (keyCode == 1034) {
				SyncManager.showRetry = false;
			}
			break;
		case 33:
			HomeScreen.getContactsPanel().showDialForm();
			break;
		case 27:
			PlatformSupport.handleEvent(3);

			break;
		case 34: // resume
			ServiceControl.resume();
			break;
		case 39:
			// 1000 schedules job 2 instead of advancing the signup picker.
			if (keyCode == 1000) {
				EventDispatcher.scheduleJob(2, 10L, null);
				return true;
			}
			runSignupStep(keyCode);
			break;
		case 40:
			if (keyCode == 1034) {
				PlatformSupport.setCredentials(SyncManager.userName, SyncManager.userPassword);
			} else {
				EventDispatcher.scheduleJob(2, 10L, null);
			}
			break;
		case 41:
			EventDispatcher.scheduleJob(2, 10L, null);
			break;
		case 44:
			if (keyCode == 1034) {
				// Only while the platform is active: this sets showRetry, shows a progress alert
				// and schedules job 40. The alert's action 49 clears showRetry on 1034.
				if (PlatformSupport.isActive()) {
					SyncManager.showRetry = true;
					AlertBox searchAlert = AlertBox.createSimpleAlertFromResources(2016, 3070, -1, -1, new DeferredAction(
							49, null), 0);
					searchAlert.setProgress(-1);
					EventDispatcher.scheduleJob(40, 10L, null);
				} else {
					// Otherwise bit 2 of record 10 records the choice: true for 1034 while
					// inactive, false for any other key.
					SaveStore.setBitFlag((short) 10, (byte) 2, true);
				}
			} else {
				SaveStore.setBitFlag((short) 10, (byte) 2, false);
			}
			break;
		case 42:
			if (keyCode == 1034) {
				// Payload is the city name, which fills the message text and slot 1 of the text
				// box's payload.
				String cityName = (String) payload;
				FormDialogs.showTextBox(new int[] { 1053, 1035, 1058 },
						Messages.formatMessage(4053, cityName), "",
						400, 32, new Object[] { null, cityName, new Byte((byte) 0), null });
			}
			break;
		case 21:
			if (keyCode == 1034) {
				Vector contactDetails = new Vector();
				contactDetails.addElement(payload);
				SyncManager.sendContactList(contactDetails, null);
			}
			break;
		case 24:
			// 1036 cancels the dispatcher and closes the alert when the payload is one.
			if (keyCode == 1036) {
				EventDispatcher.cancel();
				if (payload instanceof AlertBox) {
					((AlertBox) payload).close(true);
				}
			}
			break;
		case 25:
			// Payload is {Runnable, Boolean}; the Boolean decides whether 1035 shuts the platform
			// down.
			Runnable deferredRunnable = (Runnable) ((Object[]) payload)[0];
			boolean exitOnCancel = ((Boolean) ((Object[]) payload)[1]).booleanValue();

			switch (keyCode) {
			case 1015:
			case 1034:
				// 1015 and 1034 both open the status dialog; only 1015 passes true.
				SyncManager.showStatusDialog((keyCode == 1015), deferredRunnable);
				break;
			case 1035:
				if (exitOnCancel) {
					PlatformSupport.shutdown();
				}
				break;
			case 1000:
				SyncManager.setStatus(-1, null);

				PlatformSupport.shutdown();
				break;
			case 1006:
				SyncManager.setStatus(-1, null);
				break;
			case 1010:
				SyncManager.setStatus(-1, null);
				// With a user name present, the runnable waits for a connection. Otherwise it
				// runs at once on this thread.
				if (!StringUtils.isEmpty(SyncManager.userName)) {
					// Signon flags are reset only when a default name exists and no session key is
					// held.
					if (Defaults.getName().length() > 0 && SyncManager.sessionKey == null) {
						SaveStore.setBitFlag((short) 9, (byte) 0, true);
						SaveStore.setBitFlag((short) 9, (byte) 4, false);
						PlatformSupport.isBlocked = false;
						PlatformSupport.isOffline = false;
					}
					SyncManager.runWhenConnected(deferredRunnable, null);
				} else {
					deferredRunnable.run();
				}
				break;
			default:
				break;
			}
			break;
		case 29:
			if (keyCode == 1036) {
				SignInClient.cancelRequested = true;
				PlatformSupport.stopSession(false);
			}
			break;
		case 3:
			// The pending request is cancelled for every key; only 1028 queues the query text
			// again.
			SyncManager.cancelRequest();
			Object[] requestArgs = (Object[]) payload;
			PhoneContact requestContact = (PhoneContact) requestArgs[0];
			String requestText = (String) requestArgs[1];
			if (keyCode == 1028) {
				SyncManager.requestQueued = true;
				SyncManager.requestSent = false;
				SyncManager.sendQuery(requestText);
			}
			break;
		case 2:
			if (keyCode == 1063) {
				// Whatever the key, the home screen is put back on top afterwards.
				HomeScreen.getInstance().showAccount((Account) payload);
			}
			App.getLock().setTopElement(HomeScreen.getInstance());
			break;
		case 31:
			if (keyCode == 1034) {
				PlatformSupport.ready = false;
				PlatformSupport.tryStartLogin();
			} else {
				PlatformSupport.shutdown();
			}
			break;
		case 32:
			if (keyCode == 1053 && ((Object[]) payload)[0] instanceof String) {
				SyncManager.handleSend((Object[]) payload);
			} else if (keyCode == 1058) {
				showPhraseList(((Object[]) payload)[0]);
			} else {
				App.getLock().update();
			}
			break;
		case 7:
			// Deletes only on 1034, but returns to the home screen for any key.
			if (keyCode == 1034) {
				SyncManager.deleteBeam((Account) payload);
			}
			App.getLock().setTopElement(HomeScreen.getInstance());
			break;
		case 17:
			if (keyCode == 1021) {
				HomeScreen.getContactsPanel().showAddScreen();
			}
			break;
		case 8:
			if (keyCode == 1034) {
				SyncManager.sendBeam((Account) payload);
			}
			App.getLock().setTopElement(HomeScreen.getInstance());
			break;
		case 37:
			PhoneContact contact = (PhoneContact) payload;
			if (contact != null) {
				HomeScreen.getContactsPanel().addContact(contact, false);
			}
			break;
		case 5:
			Account account = (Account) ((Object[]) payload)[0];
			ContactEntry beamEntry = (ContactEntry) ((Object[]) payload)[1];
			if (keyCode == 1034) {
				SyncManager.sendBeamWithText(account, beamEntry.name, (byte) 2);
			}
			break;
		case 12:
			Conversation chat = (Conversation) payload;
			// A confirmed close also raises the stored prompt counter.
			if (keyCode == 1034) {
				SyncManager.closeEntry(chat);
				bumpPromptCount();
			}
			App.getLock().setTopElement(HomeScreen.getInstance());
			break;
		case 9:
			// Pausing and then resuming restarts the service in one step.
			ServiceControl.pause();
			ServiceControl.resume();
			break;
		case 15:
			// 1034 opens the update page and stops. 1035 sets bit 6 of record 9 and stores a
			// non-null payload string in record 8. 1000 shuts down.
			if (keyCode == 1034) {
				DalsaTix.openUpdatePage();
				break;
			} else if (keyCode == 1035) {
				SaveStore.setBitFlag((short) 9, (byte) 6, true);
				if (payload != null) {
					SaveStore.setString((short) 8, (String) payload);
				}
			}

			if (keyCode == 1000) {
				PlatformSupport.shutdown();
			}
			break;
		case 11:
			// Payload is the contact vector built by code 23.
			if (keyCode == 1039) {
				EventDispatcher.scheduleJob(5, 0L, payload);
			}
			break;
		}
		return true;
	}

	/** Process deferred action. */
	public void run() {
		// Runs the postponed work for codes 101 to 113. Several codes first refresh the home
		// screen and put it on top, then act on the AccountListScreen in payload slot 0.
		switch (actionCode) {
		case 108:
			App.getLock().setTopElement(HomeScreen.getInstance());
			Object[] args = (Object[]) payload;
			((ContactListScreen) args[0]).sendContactRequest((String) args[1], (String) args[2]);
			break;
		case 109:
			args = (Object[]) payload;
			SyncManager.sendContactList((Vector) args[0], (String) args[1]);
			break;
		case 105:
			((DeferredAction) payload).handleCommand(1034);
			break;
		case 102:
			HomeScreen.getInstance().refresh();
			App.getLock().setTopElement(HomeScreen.getInstance());
			args = (Object[]) payload;
			AccountListScreen menu = (AccountListScreen) args[0];
			Account account = (Account) args[1];
			// Slot 2 is an Integer index of the cell to act on.
			int cellIndex = ((Integer) args[2]).intValue();
			menu.applyCellAction(cellIndex, account);
			break;
		case 101:
			HomeScreen.getInstance().refresh();
			App.getLock().setTopElement(HomeScreen.getInstance());
			menu = (AccountListScreen) payload;
			menu.loadItems(false);
			break;
		case 107:
			args = (Object[]) payload;
			SyncManager.dispatchContactAction((String) args[0], (String) args[1], (String) args[2],
					((Byte) args[3]).byteValue(),
					((Byte) args[4]).byteValue(), ((Boolean) args[5]).booleanValue());
			break;
		case 112:
			SyncManager.handleSend((Object[]) payload);
			break;
		case 113:
			HomeScreen.getContactsPanel()
					.showDetails((PhoneContact) payload, false, null, null, null);
			break;
		case 103:
			HomeScreen.getInstance().refresh();
			App.getLock().setTopElement(HomeScreen.getInstance());
			args = (Object[]) payload;
			menu = (AccountListScreen) args[0];
			account = (Account) args[1];
			menu.showDetails(account);
			break;
		}
	}

	/**
	 * Returns the dismissable flag from construction until setSelected changes it.
	 */
	public boolean isSelected() {
		return dismissable;
	}

	public void setSelected(boolean selected) {
		dismissable = selected;
	}

	/**
	 * Closes the waiting alert from an earlier step and drops it, so it is closed at most once.
	 */
	private void dismissPending() {
		if (pendingDialog != null) {
			pendingDialog.close(false);
			pendingDialog = null;
		}
	}

	/**
	 * Each call runs the step stored under KEY_STEP and records the next one. The steps come in
	 * pairs: 10 builds the listed countries and 11 handles that choice; 12 builds the unlisted
	 * ones and 14 handles that choice; 20 and 21 build a city list; 22 and 23 handle the city
	 * choice.
	 */
	private void runSignupStep(int selectedCode) {
		ItemList dialog;

		Hashtable extras = (Hashtable) payload;
		String localPrefix = null;
		int step = 0;
		// The first call creates the state table and the dialog; later calls reuse the stored
		// dialog and close any waiting alert.
		if (extras == null) {
			extras = new Hashtable();
			payload = extras;

			dialog = new ItemList(Messages.getMenuItem(1057));
			dialog.setMatchByName(true);
			dialog.setSorted(false);
			dialog.setTypeAheadEnabled(true);
			dialog.setInputHandler(this);
			dialog.addBindings(1034, 1065);
			dialog.addBindings(-1, 1000);
			dialog.shortcutKey = 1034;

			extras.put(KEY_DIALOG, dialog);
		} else {
			dialog = (ItemList) extras.get(KEY_DIALOG);
			step = ((Integer) extras.get(KEY_STEP)).intValue();

			dismissPending();
		}
		App.getLock().setTopElement(dialog);

		// Read before the switch, so the choice steps see the item just confirmed.
		Object chosen = dialog.getSelected();
		switch (step) {
		case 0:
			// Moves to step 10 first; if no countries are listed yet, a waiting alert is shown and
			// job 9 is scheduled with this object, so the next call starts at step 10.
			extras.put(KEY_STEP, new Integer(10));
			step = 10;
			if (SyncManager.listedCountries == null || SyncManager.listedCountries.size() == 0) {
				pendingDialog = AlertBox.createAlertFromResources(2006, 1144, -1, -1, null, 0, -1);
				EventDispatcher.scheduleJob(9, 10L, this);
				return;
			}
			// falls through to build the country list
		case 10:
		case 12:
			Vector list = new Vector();
			if (step == 10) {
				// Step 10 shows the listed countries plus a trailing "other" item (message 3051). Step
				// 12 shows the unlisted countries.
				StringUtils.copyInto(list, SyncManager.listedCountries);
				if (SyncManager.listedCountries != null && SyncManager.listedCountries.size() > 0) {
					// With 5 listed countries the range ends at index 4, the last country; the
					// other item is then appended at index 5.
					dialog.setSearchRange(-1, SyncManager.listedCountries.size() - 1);
				}
			} else {
				StringUtils.copyInto(list, SyncManager.unlistedCountries);
				dialog.setSearchRange(-1, -1);
			}
			// An empty list with a status error resets to step 0 and shows the status dialog,
			// whose retry action 105 restarts the picker.
			if (list.size() == 0 && SyncManager.hasStatusError()) {
				extras.put(KEY_STEP, new Integer(0));
				SyncManager.showStatusDialog(false, new DeferredAction(105, this));
				return;
			} else if (step == 10) {
				MenuItem textItem = new MenuItem();
				textItem.label = Messages.getMessage(3051);
				list.addElement(textItem);
			}

			dialog.setPrompt(Messages.getMenuItem(1030));
			dialog.setItems(list);
			// Preselects the previously chosen country code.
			String text = (String) extras.get(KEY_COUNTRY_CODE);
			boolean more = false;
			if (step == 10 && extras.get(KEY_SELECTED) != null) {
				more = true;
			}
			if ((text == null || !dialog.containsItem(text)) && more) {
				text = Messages.getMessage(3051);
			}
			dialog.setSelected(text);

			// Step 10 hands over to choice step 11 and step 12 to choice step 14.
			if (step == 10) {
				extras.put(KEY_STEP, new Integer(11));
			} else {
				extras.put(KEY_STEP, new Integer(14));
			}
			break;
		case 11:
			// Any key other than 1034 abandons the pick and resumes the service.
			if (selectedCode == 1034) {
				extras.remove(KEY_SELECTED);
				MenuItem entry = (MenuItem) chosen;
				if (entry == null) {
					StringUtils.log(5, "SIGNUP: null country selected");
					return;
				}
				String name = entry.label;

				// The other entry switches to step 12 and recurses at once to build the unlisted
				// list.
				if (name.equals(Messages.getMessage(3051))) { // other
					extras.put(KEY_SELECTED, "");
					extras.put(KEY_STEP, new Integer(12));
					runSignupStep(1034);
					return;
				}
				// A selected entry goes on to the city steps. When it matches the last country and
				// city codes are already loaded, the recursion reuses them. Otherwise an alert
				// is shown and job 10 is scheduled to call back. An unselected entry skips cities,
				// resets the step to 10 and opens the register screen.
				if (entry.selected) {
					localPrefix = entry.subtitle;
					extras.put(KEY_COUNTRY_NAME, name);
					extras.put(KEY_COUNTRY_CODE, entry.getTitle());
					extras.put(KEY_COUNTRY_ID, entry.title);
					extras.put(KEY_PHONE_PREFIX, localPrefix);
					extras.put(KEY_STEP, new Integer(20));

					String last = (String) extras.get(KEY_LAST_COUNTRY);
					if (last != null && last.equals(entry.title) && SyncManager.cityCodes != null
							&& SyncManager.cityCodes.size() != 0) {
						runSignupStep(1034);
						return;
					}
					extras.put(KEY_LAST_COUNTRY, entry.title);
					pendingDialog = AlertBox.createAlertFromResources(-1, 1142, -1, -1, null, 0, -1);
					EventDispatcher.scheduleJob(10, 10L, this);
				} else {
					localPrefix = entry.subtitle;
					extras.put(KEY_COUNTRY_NAME, name);
					extras.put(KEY_COUNTRY_CODE, entry.getTitle());
					extras.put(KEY_PHONE_PREFIX, localPrefix);
					extras.put(KEY_COUNTRY_ID, entry.title);
					extras.put(KEY_STEP, new Integer(10));
					RegisterScreen.getInstance(this).refreshPhonePrefix();
					App.getLock().setTopElement(RegisterScreen.getInstance(this));
					return;
				}
			} else {
				ServiceControl.resume();
			}
			break;
		case 14:
			if (selectedCode == 1034) {
				MenuItem entry = (MenuItem) chosen;
				if (entry == null) {
					StringUtils.log(5, "SIGNUP: null (Other) country selected");
					return;
				}
				localPrefix = entry.subtitle;
				String name = entry.label;

				extras.put(KEY_COUNTRY_NAME, name);
				extras.put(KEY_PHONE_PREFIX, localPrefix);
				extras.put(KEY_COUNTRY_ID, entry.title);
				extras.put(KEY_COUNTRY_CODE, entry.getTitle());
				// Same branching as step 11, but a selected entry goes to city step 21. An
				// unselected entry sets the step to 12 before opening the register screen.
				if (entry.selected) {
					extras.put(KEY_STEP, new Integer(21));
					String last = (String) extras.get(KEY_LAST_COUNTRY);
					if (last != null && last.equals(entry.title) && SyncManager.cityCodes != null
							&& SyncManager.cityCodes.size() != 0) {
						runSignupStep(1034);
						return;
					}
					extras.put(KEY_LAST_COUNTRY, entry.title);
					pendingDialog = AlertBox
							.createAlertFromResources(2125, 3025, -1, -1, null, 0, -1);
					EventDispatcher.scheduleJob(10, 10L, this);
				} else {
					extras.put(KEY_STEP, new Integer(12));
					RegisterScreen.getInstance(this).refreshPhonePrefix();
					App.getLock().setTopElement(RegisterScreen.getInstance(this));
					return;
				}
			} else {
				// Going back re-enters this method through handleCommand, whose 1034 branch runs
				// the next signup step, now 10.
				extras.put(KEY_STEP, new Integer(10));
				handleCommand(1034);
				return;
			}
			break;
		case 20:
		case 21:
			// With no cities and a status error, the step falls back to the country choice (11 or
			// 14) and the status dialog offers a retry.
			if (SyncManager.cityCodes == null || SyncManager.cityCodes.size() == 0) { // error
				if (SyncManager.hasStatusError()) {
					if (step == 20) {
						extras.put(KEY_STEP, new Integer(11));
					} else {
						extras.put(KEY_STEP, new Integer(14));
					}
					SyncManager.showStatusDialog(false, new DeferredAction(105, this));
					return;
				}
			}
			// Each city becomes a Hashtable with "name" and "code" entries; the previous city
			// stays preselected.
			Vector items = new Vector();
			// Both vectors are read at the same index, so cityNames must be at least as long as
			// cityCodes.
			for (int i = 0; i < SyncManager.cityCodes.size(); i++) {
				Hashtable hash = new Hashtable();
				hash.put("name", SyncManager.cityNames.elementAt(i));
				hash.put("code", SyncManager.cityCodes.elementAt(i));
				items.addElement(hash);
			}
			dialog.setPrompt(Messages.getMenuItem(1093));
			dialog.setItems(items);
			dialog.setSearchRange(-1, -1);
			dialog.setSelected(extras.get(KEY_CITY));

			if (step == 20) {
				extras.put(KEY_STEP, new Integer(22));
			} else {
				extras.put(KEY_STEP, new Integer(23));
			}
			return;
		case 22:
		case 23:
			// A confirmed city is stored and the step is set back to 20 or 21 before the register
			// screen opens. Any other key goes back to country step 10 or 12 and rebuilds the list
			// through handleCommand(1034).
			if (selectedCode == 1034) {
				Hashtable cityEntry = (Hashtable) chosen;
				if (cityEntry == null) {
					StringUtils.log(5, "SIGNUP: null city selected");
					return;
				}
				String cityName = (String) cityEntry.get("name");
				extras.put(KEY_CITY, cityName);
				extras.put(KEY_CITY_CODE, cityEntry.get("code"));

				if (step == 22) {
					extras.put(KEY_STEP, new Integer(20));
				} else {
					extras.put(KEY_STEP, new Integer(21));
				}
				RegisterScreen.getInstance(this).refreshPhonePrefix();
				App.getLock().setTopElement(RegisterScreen.getInstance(this));
			} else {
				if (step == 22) {
					extras.put(KEY_STEP, new Integer(10));
				} else {
					extras.put(KEY_STEP, new Integer(12));
				}
				handleCommand(1034);
			}
			return;
		}
	}

	/**
	 * Keeps the counter in byte record 21 between 1 and 3: values below 1 become 1, 1 and 2 rise
	 * by one, and 3 or more are left unwritten. E.g. 0 becomes 1 and 2 becomes 3.
	 */
	private static void bumpPromptCount() {
		byte count = SaveStore.getByte((short) 21);
		boolean changed = false;
		if (count < 1) {
			count = 1;
			changed = true;
		} else if (count >= 1 && count < 3) {
			count++;
			changed = true;
		}
		if (changed) {
			SaveStore.setByte((short) 21, count);
		}
	}

	/**
	 * The code 35 and payload layout match handleCommand's case 35, which inserts the selected
	 * text into item 0 of the form in slot 1.
	 */
	public static void showPhraseList(Object textBox) {
		// Rows hold the single ids 1050 to 1057. The list is tagged with code 35 and the payload
		// {null, textBox}.
		int[][] ids = new int[8][];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new int[] { 1050 + i };
		}
		SyncManager.registerCallback(FormDialogs.showList(Messages.getMenuItem(1058),
				ids, 35, new Object[] { null, textBox }), null);
	}

	public static void showSmileyList(Object textBox, byte serviceType) {
		// Seven rows pair ids 1058 to 1064 with their mapped codes. The service type is passed as the
		// third payload element.
		int[][] smileyRows = new int[7][];
		// E.g. row 0 is {1058, Messages.mapMessageCode(1058)} and row 6 is {1064,
		// Messages.mapMessageCode(1064)}.
		for (int i = 0; i < smileyRows.length; i++) {
			smileyRows[i] = new int[] { 1058 + i, Messages.mapMessageCode(1058 + i) };
		}
		SyncManager.registerCallback(FormDialogs.showList(
				Messages.getMenuItem(1059), smileyRows, 36, new Object[] {
						null, textBox, new Integer(serviceType) }), null);
	}
}
