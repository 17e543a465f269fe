package unnamed;

import com.dalsatix.main.DalsaTix;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class CommandDispatcher implements CommandListener
{
	private int kind;					// Dispatch type
	private Object payload;				// Data for the dispatch type

	public CommandDispatcher(int kind, Object payload)
	{ this.kind = kind; this.payload = payload; }

	public void commandAction(Command command, Displayable displayable)
	{
		// Stays null when the command is not a LocalizedCommand, so cases 1 reads labelKey without
		// a check and needs such a command.
		LocalizedCommand idCommand = null;
		if (command instanceof LocalizedCommand) { idCommand = (LocalizedCommand)command; };

		switch (kind)
		{
		// Forward to DeferredAction
		case 31:
		case 34:
			// 1035 is the key used when the command carries no label key.
			int dispatchKey = 1035;
			if (command instanceof LocalizedCommand) { dispatchKey = ((LocalizedCommand)command).labelKey; }
			new DeferredAction(kind, payload).handleCommand(dispatchKey);
			break;
		case 32:
			int resultKey = 1035;
			Object fieldRef = ((Object [])payload)[0];
			if (command instanceof LocalizedCommand) { resultKey = ((LocalizedCommand)command).labelKey; }
			// Unless the command key is 1058, a TextBox in slot 0 of the payload is replaced by
			// its text in place, so later readers of the same array see a String.
			if (resultKey != 1058 &&
				fieldRef instanceof TextBox){ fieldRef = ((TextBox)fieldRef).getString(); ((Object [])payload)[0] = fieldRef; }
			new DeferredAction(kind, payload).handleCommand(resultKey);
			break;
		// Specialized entry for text box command callback.
		case 1:
			TextBox composeBox = (TextBox)((Object [])payload)[0];
			Conversation chatWindow = (Conversation)((Object [])payload)[1];
			// 1053 sends any non-empty text and then falls through to close the chat; 1058 and
			// 1059 cancel and leave the screen shown.
			if (idCommand.labelKey == 1053)
			{
				if (! StringUtils.isEmpty(composeBox.getString()))
				{ SyncManager.sendEntryText(chatWindow, composeBox.getString(), "text/html"); }
				SyncManager.unregisterCallback(composeBox);
			} else if (idCommand.labelKey == 1058)
			{
				DeferredAction.showPhraseList(composeBox);
				break;
			} else if (idCommand.labelKey == 1059)
			{
				DeferredAction.showSmileyList(composeBox, chatWindow.account.serviceType);
				break;
			}
			// Reached by 1053 and by any other key; the box is unregistered again even after the
			// 1053 branch did so.
			SyncManager.unregisterCallback(composeBox);
			HomeScreen.getInstance().selectChat(chatWindow);
			App.getInstance().setTopElement(HomeScreen.getInstance());
			break;
		case 35:
			// Called on text box from list of suggestions.
			List selectList = (List)((Object [])payload)[0];
			TextBox textBox = (TextBox)((Object [])payload)[1];
			// A list selection comes either as the 1044 command or as the implicit
			// List.SELECT_COMMAND.
			// The -1 check skips the insert when no suggestion is selected.
			if (((idCommand != null && idCommand.labelKey == 1044) || command == List.SELECT_COMMAND) &&
				selectList.getSelectedIndex() != -1)
			{
				String chosen = selectList.getString(selectList.getSelectedIndex());
				if (chosen != null)
				{
					// Set the text
					insertText(textBox, chosen, -1, true);
				}
			}
			// Close the list
			SyncManager.unregisterCallback(selectList);
			DalsaTix.showScreen(textBox);
			break;
		case 36:
			// Called on text box from list of emoticons.
			List emotiList = (List)((Object [])payload)[0];
			TextBox emotiBox = (TextBox)((Object [])payload)[1];
			Integer emotiClientIndex = (Integer)((Object [])payload)[2];
			int emotiClient = emotiClientIndex.intValue();
			// The -1 check skips the insert when no emoticon is selected.
			if (((idCommand != null && idCommand.labelKey == 1044) || command == List.SELECT_COMMAND) &&
				emotiList.getSelectedIndex() != -1)
			{
				// Set the text
				String emotiSymbol = Account.emoticonText((byte)emotiClient, emotiList.getSelectedIndex());
				insertText(emotiBox, emotiSymbol, -1, true);
			}
			// Close the list
			SyncManager.unregisterCallback(emotiList);
			DalsaTix.showScreen(emotiBox);
			break;
		default:
			break;
		}
	}
	/** Modifies the text of a <code>TextBox</code> or <code>TextField</code> inserting the new substring.
	 * @param displayable A <code>TextBox</code> or <code>TextField</code> to modify.
	 * @param insertText The text to insert into the edited control.
	 * @param insertAt The position in the text field to insert at. If negative use the current caret location.
	 * @param isChar Flag passed on to <code>StringUtils.insertAt</code>.
	 */
	 public static void insertText(Object displayable, String insertText, int insertAt, boolean isChar)
	{
		// Null or empty text leaves the control untouched.
		if (StringUtils.isEmpty(insertText)) { return; }
		// Editable text attributes.
		int caret = -1; int maxSize = 0;
		TextBox box = null; TextField field = null;
		String text = null;
		// Modify the subject
		if (displayable instanceof TextBox)
		{
			box = ((TextBox)displayable);
			caret = box.getCaretPosition();
			text = box.getString();
			maxSize = box.getMaxSize();
		} else if (displayable instanceof TextField)
		{
			field = ((TextField)displayable);
			caret = field.getCaretPosition();
			text = field.getString();
			maxSize = field.getMaxSize();
		}
		// A negative position means insert at the caret read above.
		if (insertAt < 0) { insertAt = caret; }
		// Insert the new text
		text = StringUtils.insertAt(text, insertText, insertAt, isChar);
		// Trim if too long for the field.
		if (maxSize < text.length()) { text = text.substring(0, maxSize); }
		// Set the result
		if (displayable instanceof TextBox) { box.setString(text); }
		else if (displayable instanceof TextField) { field.setString(text); }
	}
}
