package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Single label block item that supports text wrapping and positive size compute.
 */
public class TextItem extends LayoutBox
{
	/* Text painting internal data **/
	// Text wrapping can be disabled
	public boolean wrapEnabled = true;
	// Draw only the first line
	public boolean singleLineOnly = false;
	// Drawing font index
	private int font = 0;
	// Wrapped text lines.
	private String lines[];
	// Text label
	private String subText;
	// Content
	private int contentHeight;
	// Layout width.
	private int contentWidth;
	// Caching active
	private boolean keepCache =true;

	/** Standard item text label.
	 * @param value The value to be converted to a string.
	 * @param font The font to use to render the label text.
	 * @param color Not used.
	 */
	public TextItem(Object value, int font, int color)
	{ this(value, font, color, -1); }
	/* More verbose initializer
	 * @param value The value to be converted to a string.
	 * @param font The font to use to render the label text.
	 * @param color Not used.
	 * @param anchor Passed to LayoutBox.
	 */
	public TextItem(Object value, int font, int color, int anchor)
	{
		super(value, anchor);
		setFont(font);
		this.keepCache = false;
	}

	/** Paint wrapped label in a left aligned column of text.
	 * @param g <code>CanvasPainter</code> context.
	 */
	public void renderContent(CanvasPainter g)
	{
		if (selected)
		{ g.setColor(Palette.BORDER); }
		else
		{ g.setColor(Palette.PANEL_BACKGROUND); }
		g.setFont(font);
		// Lines are rebuilt lazily when a setter cleared them.
		if (lines == null) { lines = wrapLines(contentWidth); }
		// Draw the text
		g.pushClip(0, 0, contentWidth, contentHeight);
		for (int i = 0; i < lines.length; i++)
		{
			int rightMargin = 0;
			// The first line leaves room for the subtitle drawn at the right edge.
			if (i == 0 && subText != null)
			{ rightMargin = CanvasPainter.getFontStringWidth(font, " " + subText); }
			{
				// Align the text bounded.
				g.drawString(TextRenderer.truncateToWidth(contentWidth - rightMargin, lines[i], font),
							 0, i * CanvasPainter.getFontHeight(font) + CanvasPainter.getFontHeight(font), 36);
				if (i == 0 && subText != null)
				{
					g.drawString(subText, contentWidth - CanvasPainter.getFontStringWidth(font, subText),
								 CanvasPainter.getFontHeight(font), 36); }
				// Draw single line only.
				if (singleLineOnly) { break; }
			}
		}
		// Pairs with pushClip above.
		g.popState();
	}

	/** Returns the label text of the value.
	 * @return The label text.
	 */
	 public String getText()
	{
		if (value instanceof Titled)
		{ return ((Titled)value).getTitle(); }
		else if (value instanceof Hashtable)
		{ return (String)((Hashtable)value).get("name"); }
		else if (value != null)
		{ return value.toString(); }
		return null;
	}
	/** Returns subtitle text if value is instanceof Titled
	 */
	public String getSubText()
	{
		if (value instanceof Titled)
		{ return ((Titled)value).getSubtitle(); }
		return null;
	}
	/** Override linear text lookup.
	 * @param cIt Index key for searching table.
	 * @return <code>true</code> the key is handled or <code>false</code> if key was ignored.
	 */
	public boolean onKeyChar(char cIt)
	{
		// Keys up to '9', digits included, are not used for lookup.
		if (cIt <= '9') { return false; }
		String text = getText();
		if (StringUtils.isEmpty(text))
		{ return super.onKeyChar(cIt); }
		// Consumes the key when the label sorts at or after the typed character, ignoring case.
		if (text.toLowerCase().compareTo((new StringBuffer()).append(cIt).toString().toLowerCase()) >= 0)
		{ return true; }
		return super.onKeyChar(cIt);
	}
	/** Splits the label into several lines which fit into a specific width and return it.
	 * @param width The maximum allowed width of the label.
	 * @return Lines array.
	 */
	private String[] wrapLines(int width)
	{
		// Check for new label.
		String label = getText();
		// Subtitle is read once; a blank subtitle becomes null and is read again on the next wrap.
		if (subText == null)
		{ subText = getSubText();
			if (subText != null) { subText = subText.trim();
				if (subText.length() == 0) { subText = null; }
			}
		}
		if (label == null) { return new String[0]; }
		char source[] = label.toCharArray();
		Vector v = new Vector();
		// Width of the sub-text on the first line
		int firstWidth = 0;
		// Keep generating line breaks until the end is reached.
		int limit;
		if (wrapEnabled)
		{
			limit = width;
			if (subText != null) { firstWidth = CanvasPainter.getFontStringWidth(font, " " + subText); }
		} else
		{ limit = -1; }
		int endIndex[] = null;
		// Loops until the break end reaches the text end; findLineBreak must advance, or this
		// never ends.
		for(int k = 0; endIndex == null || endIndex[1] < source.length; k++)
		{
			// Only the first line leaves room for the sub-text.
			if (k > 0) { firstWidth = 0; }
			int next = (endIndex != null ? endIndex[0] : 0);
			endIndex = StringUtils.findLineBreak(source, next, font, limit - firstWidth);
			String line = new String(source, endIndex[0], endIndex[1] - endIndex[0]);
			endIndex[0] = endIndex[1];
			// Skip zero length lines.
			if (line.length() > 0)
			{
				v.addElement(line);
			}
		}
		// convert all the lines
		String[] _lines = new String[v.size()];
		for(int k = 0; k < v.size(); k++)
		{ _lines[k] = (String)v.elementAt(k); }
		return _lines;
	}
	/** Computes the label height for the given width. The number of lines depends on the width.
	 *
	 */
	public int measureContent(int width)
	{
		// Rebuild lines when size change
		if (contentWidth != width || lines == null || contentWidth == 0)
		{ contentWidth = width; lines = wrapLines(contentWidth); }
		int lineHeight = CanvasPainter.getFontHeight(font);
		// Height is at least one line, even for empty text.
		contentHeight = (singleLineOnly ? lineHeight : lineHeight * (lines.length > 0 ? lines.length : 1));
		return contentHeight;
	}
	/** Offset that centers a smaller image against a text line.
	 * @return Vertical offset.
	 */
	public int getIconOffsetY()
	{
		int height = CanvasPainter.getFontHeight(font);
		if (CanvasPainter.getImageHeightAt(getIconId()) < height)
		{ return (height - CanvasPainter.getImageHeightAt(getIconId())) / 2; }
		return super.getIconOffsetY();
	}
	/** Offset that centers a smaller image against a text line.
	 * @return Vertical offset.
	 */
	public int getDisplayOffsetY()
	{
		int height = CanvasPainter.getFontHeight(font);
		if (CanvasPainter.getImageHeightAt(displayId) < height)
		{ return (height - CanvasPainter.getImageHeightAt(displayId)) / 2; }
		return super.getDisplayOffsetY();
	}

	/** Calculates the width of the widest unwrapped line of the label.
	 * @return The largest text width.
	 */
	public int getBodyWidth()
	{
		// Wrapping is turned off temporarily for measuring and restored afterwards.
		int wordWrap = (wrapEnabled ? 1 : 0);
		// don't wrap.
		wrapEnabled = false;
		// Get new text lines
		String _lines[] = wrapLines(-1);
		wrapEnabled = (wordWrap > 0 ? true : false);
		// Get the width
		int maxWidth = 0;
		for (int k = 0; k < _lines.length; k++)
		{
			int lineWidth = CanvasPainter.getFontStringWidth(font, _lines[k]);
			if (maxWidth == 0 || maxWidth < lineWidth)
			{ maxWidth = lineWidth; }
		}
		return maxWidth;
	}
	/** Set the label font.
	 * @param font Index into the font cache to set.
	 */
	public void setFont(int font)
	{
		// Update cache
		if (this.font == font) { return; }
		this.font = font;
		// Label need recaching.
		if (! keepCache)
		{
			contentHeight = 0;
			lines = null;
		}
	}
	/** Set the label to single line.
	 * @param singleLineOnly Set to <code>true</code> to show only the first line.
	 */
	public void setSingleLine(boolean singleLineOnly)
	{
		// Update cache
		if (this.singleLineOnly == singleLineOnly) { return; }
		this.singleLineOnly = singleLineOnly;
		contentHeight = 0;
		lines = null;
	}
	/** Set the label word wrap.
	 */
	public void setWrapEnabled(boolean wrapEnabled)
	{
		// Update cache
		if (this.wrapEnabled == wrapEnabled) { return; }
		this.wrapEnabled = wrapEnabled;
		contentHeight = 0;
		lines = null;
	}
}
