package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * A MenuList row with a wrapped label above a framed value box. The value is edited in place from
 * typed characters when the item is editable; constraint holds the TextField constraint.
 */
public abstract class ItemBase extends LayoutElement
{
	public static final int padding = 2;
	public static final int primaryFont = Screen.LABEL_FONT;

	/**
	 * setText keeps text non-null by replacing null with "".
	 */
	public String text = "";
	public String hint;
	public int constraint;
	public int mode;
	public int maxLength;
	public int displayMode;
	public boolean editable;
	public int textOffset;

	public ItemBase()
	{
		super(null);
	}

	/**
	 * The value as shown: masked for passwords, the hint while the value is empty.
	 */
	public String getSecondaryText()
	{
		if (text == null || text.length() == 0)
		{
			return hint;
		}
		// One '*' per character, so "abc" is shown as "***".
		if (constraint != TextField.PASSWORD)
		{
			return text;
		}
		StringBuffer masked = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			masked.append('*');
		}
		return masked.toString();
	}

	/**
	 * Height of the label drawn above the value box, 0 without a label.
	 */
	public int computeOffset(int width)
	{
		if (label == null || label.length() == 0)
		{
			return 0;
		}
		// The +1 leaves one pixel below the label.
		return TextRenderer.measureTextHeight(label, primaryFont, width, 0) + 1;
	}

	public void drawLabel(CanvasPainter g, int width)
	{
		TextRenderer.drawWrappedText(label, primaryFont, g, width, computeOffset(width), 0, 0);
	}

	/**
	 * Draws the caret after the value of the current editable item.
	 */
	public void drawCaret(CanvasPainter g)
	{
		if (!focused || !editable)
		{
			return;
		}
		// The width is 0 for empty text, so the hint is not measured. The clamp keeps the caret
		// inside the box: with a content width of 100, x is at most 95.
		int x = CanvasPainter.getFontStringWidth(Screen.boldFont, text.length() > 0 ? getSecondaryText() : "");
		x = Math.min(x, getContentWidth() - 2 * padding - 1);
		g.setColor(Palette.BLACK);
		g.drawLine(x, 0, x, CanvasPainter.getFontHeight(Screen.boldFont) - 1);
	}

	/**
	 * Width of the value box: the row width less the 3-pixel margins on both sides.
	 */
	public int getContentWidth()
	{
		// Example: a row 120 wide gives 114.
		return margins[2] - 3 - 3;
	}

	/**
	 * '\b' deletes the last character; other printable characters are appended up to maxLength.
	 */
	public boolean acceptsChar(char c)
	{
		if (!editable)
		{
			return false;
		}
		// Backspace on empty text returns false, so the key is not consumed. Characters below
		// space are rejected, and so is any character once maxLength is reached, so maxLength 0
		// blocks all typing.
		if (c == '\b')
		{
			if (text.length() == 0)
			{
				return false;
			}
			setText(text.substring(0, text.length() - 1));
		}
		else if (c >= ' ' && text.length() < maxLength)
		{
			setText(text + c);
		}
		else
		{
			return false;
		}
		return true;
	}

	public void setText(String s)
	{
		this.text = s != null ? s : "";
		if (owner != null)
		{
			// Only a change in height makes the owner lay out again.
			if (measureHeight(margins[2]) != margins[3])
			{
				owner.relayout();
			}
			// register runs on every change; relayout runs only when the height changes.
			owner.register();
		}
	}

	/**
	 * The value shown ahead of the typed text while the box is empty (e.g. a number prefix that the
	 * caller adds itself); it is not part of the text.
	 */
	public void setHint(String s)
	{
		this.hint = s;
		if (owner != null)
		{
			owner.register();
		}
	}
}
