/*
 * Holds one chat message's details and colours, and lays its decoded text out as wrapped lines
 * inside its conversation. The constructor picks the colour pair from the font code. setTextBytes
 * then decodes the bytes, drops them, wraps the text behind a sender prefix at the home screen's
 * content width, and inserts the lines at the entry's position.
 */
package unnamed;

import java.util.Vector;

public class MessageEntry {
	public static final int defaultFlags = CanvasPainter.getFontIndex(0, 8);

	private static int currentFlags = defaultFlags;

	public int messageId = 0;

	public byte state;

	public byte[] textBytes = null;

	public int timestamp;

	public String label = null;

	public ContactEntry sender = null;

	public Conversation conversation;

	public int position = -1;

	private int lineCount = 0;

	public RgbColor primaryStyle;

	public RgbColor secondaryStyle;

	public boolean isHighlighted;

	public boolean isRead;

	public static int getFlags() {
		return currentFlags;
	}

	public MessageEntry(int messageId, int timestamp, String label, ContactEntry sender, byte state, byte fontCode, Conversation conversation) {
		this.messageId = messageId;
		this.label = label;
		this.sender = sender;
		this.timestamp = timestamp;
		this.state = state;
		this.conversation = conversation;
		setStyle(fontCode);
	}

	public void setStyle(byte fontCode) {
		// Font code 0 gives -1 and the highlight pair. Codes from 1 up cycle in threes: 5 gives 4
		// % 3 = 1 (button border, link) and 3 gives 2 (link hover, tab face). Category 0 and other
		// negative codes take the default pair.
		byte toneCategory = (byte) (fontCode - 1);
		if (toneCategory >= 0) {
			toneCategory %= 3;
		}
		switch (toneCategory) {
		case -1:
			primaryStyle = Palette.HIGHLIGHT;
			secondaryStyle = Palette.HIGHLIGHT_TEXT;
			break;

		case 1:
			primaryStyle = Palette.BUTTON_BORDER;
			secondaryStyle = Palette.LINK;
			break;

		case 2:
			primaryStyle = Palette.LINK_HOVER;
			secondaryStyle = Palette.TAB_FACE;
			break;

		default:
			primaryStyle = Palette.BUTTON_FACE;
			secondaryStyle = Palette.BUTTON_TEXT;
		}
	}

	public void setTextBytes(byte[] textBytes) {
		this.textBytes = textBytes;

		MessageEntry.layoutMessage(this, HomeScreen.getInstance().getContentWidth());
	}

	public static void layoutMessage(MessageEntry message, int width) {
		String prefix = "";
		// A message with no sender gets no prefix. A sender label longer than 12 characters is cut
		// to 12 before "> " is added.
		if (message.sender != null) {
			String senderLabel = message.sender.resolveLabel();
			if (senderLabel.length() > 12) {
				prefix = senderLabel.substring(0, 12) + "> ";
			} else {
				prefix = senderLabel + "> ";
			}
		}
		char[] text = StringUtils.decodeString(message.textBytes).toCharArray();

		// The raw bytes are released once decoded, so the decoded text lives on only in the
		// wrapped lines.
		message.textBytes = null;

		Vector layoutLines = Account.wrapText(message, prefix, text, width);

		if (text != null) {
			// On first layout the entry takes the list's current position; on any later layout its
			// old lines are replaced where they stood.
			if (message.position == -1) message.position = message.conversation.getLineCount();
			else message.position = message.conversation.removeLines(message);

			// lineCount is reset and counted up during insertion, so each line lands directly
			// after the one before it.
			message.lineCount = 0;
			for (int i = 0; i < layoutLines.size(); i++) {
				message.conversation.insertLine((TextLine) layoutLines.elementAt(i), message.position + message.lineCount);
				message.lineCount++;
			}
		}
	}
}
