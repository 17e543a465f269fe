/*
 * Shows one conversation as a scrollable list and handles its two bound keys. Key 1055, which is
 * also the shortcut, opens a text box for composing. The text box's commands go to a
 * CommandDispatcher together with the box and the conversation. Key 1005 opens a confirmation
 * alert that carries a deferred action for the conversation.
 */
package unnamed;

import com.dalsatix.main.DalsaTix;

import javax.microedition.lcdui.TextBox;

public class ChatScreen extends ScrollableListView {
	public ChatScreen(Screen parent, Conversation chat) {
		super(parent, chat);
		// Only these two keys are handled here. All other keys fall through to the superclass.
		addBindings(1055, 1005);
		shortcutKey = 1055;
	}
	
	public Conversation getChat() {
		return model;
	}
	
	public boolean markUpdated() {
		register();
		return true;
	}

	public boolean updateStatus() {
		// Unlike markUpdated, this also pushes the conversation title to the home screen caption
		// before re-registering.
		HomeScreen.getInstance().setChatCaption(this, getText());
		register();
		return true;
	}

	public String getText() {
		return model.getTitle();
	}

	public boolean handleKey(int key) {
		// Runs a garbage collection before every key is handled.
		System.gc();
		
		switch (key) {
			case 1055: { showEditBox(); break; }
			case 1005: {
				String title = Messages.getMessage(3050);
				// With exactly one participant, the alert text names that participant and the
				// account's service status. Otherwise the generic message 3050 is used.
				if (model.getParticipantCount() == 1) {
					String status = SyncManager.describeStatus(model.account.serviceType);
					title = Messages.formatMessage(3035, status, model.getParticipant(0).resolveLabel());
				}
				AlertBox.createIconAlert(
					Messages.getMessage(2217),
					title,
					1034,
					1035,
					new DeferredAction(12, model),
					3
				);
				break;
			}
			default: { return super.handleKey(key); }
		}
		return true;
	}

	private void showEditBox() {
		// The edit box opens only while active and the account is online (status 2). Otherwise the account is
		// logged in first.
		if (!PlatformSupport.isActive() || model.account.getStatus() != 2) {
			SyncManager.runWhenConnected(null, model.account);
			return;
		}
		// Four commands with priorities 1 to 4. Only accept is also registered with SyncManager as
		// a callback.
		LocalizedCommand accept  = new LocalizedCommand(1053, DeviceProfile.actionCommandType, 1);
		LocalizedCommand attach  = new LocalizedCommand(1058, DeviceProfile.actionCommandType, 2);
		LocalizedCommand details = new LocalizedCommand(1059, DeviceProfile.actionCommandType, 3);
		LocalizedCommand cancel  = new LocalizedCommand(1035, DeviceProfile.cancelCommandType, 4);
		// Empty title and text, at most 400 characters, constraint 0 (any input).
		TextBox tb = new TextBox("", "", 400, 0);
		tb.setInitialInputMode("MIDP_LOWERCASE_LATIN");
		tb.addCommand(accept);
		tb.addCommand(attach);
		tb.addCommand(details);
		tb.addCommand(cancel);
		tb.setCommandListener(new CommandDispatcher(1, new Object[] { tb, model }));
		SyncManager.registerCallback(tb, new Object[] { accept });
		DalsaTix.showScreen(tb);
	}

	public boolean handleChar(char c) {
		if (parent != null) { return super.handleChar(c); }
		// Without a parent, characters from '0' up to 'y' open the edit box. All others are
		// consumed without effect, e.g. 'a' opens it and a space does nothing.
		if (c < '0' || c >= 'z') { return true; }
		showEditBox();
		return true;
	}
}
