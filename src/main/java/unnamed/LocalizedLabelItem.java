package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Menu label whose text is a localized string.
 */
public class LocalizedLabelItem extends TextItem
{
	/** Font indexes used by the label.
	 */
	public static final int
		HEADER_FONT = CanvasPainter.getFontIndex(Font.STYLE_PLAIN, Font.SIZE_SMALL),
		BODY_FONT = CanvasPainter.getFontIndex(Font.STYLE_BOLD, Font.SIZE_SMALL);

	/** Initialize the label.
	 * @param data Text key at index 0, value passed to the superclass at index 1.
	 */
	public LocalizedLabelItem(int data[])
	{
		// Parse out parameters
		super(data, HEADER_FONT, BODY_FONT, (data[1] >= 0 ? data[1] : -1));
	}

	/** Gets the localized text label.
	 * @return The menu label.
	 */
	public String getText()
	{ return Messages.getMenuItem(((int[])value)[0]); }
}
