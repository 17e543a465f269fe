/*
 * Draws one menu row as a bevelled panel one font line tall plus one pixel, with the row's label
 * written over it.
 */
package unnamed;

public class MenuRow {

	public String label;

	private int columnWidth;

	public int highlightImage;

	public int normalImage;

	public int left;

	public int position;

	public int frameLimit;

	public int framesPainted;

	public MenuRow(int columnWidth, String label, int position) {

		this.columnWidth = columnWidth;
		this.label = label;
		this.position = position;

	}

	public void draw(CanvasPainter container, int width) {

		// Background panel with its frame, then the label truncated to fit the row
		TextRenderer.drawGradientBevel(container, Palette.TOOLTIP_FACE, Palette.TOOLTIP_TEXT, 2, 0, width - 5, Screen.fontHeight + 2 - 1, 2, 2);
		TextRenderer.drawBeveledFrame(container, Palette.HEADER_TEXT, 2, 0, width - 5, Screen.fontHeight + 2 - 1, 2);

		container.setColor(Palette.WHITE);
		container.setFont(Screen.font);

		// The label may use the row width minus the width of one "W", and it is placed at half the
		// stored column width rather than half the drawing width.
		container.drawString(TextRenderer.truncateToWidth(width - CanvasPainter.getFontStringWidth(Screen.font, "W"), this.label, Screen.font), this.columnWidth / 2, Screen.fontHeight + 1, 33);

	}

	public void setColumnWidth(int columnWidth, int indent) {
		this.columnWidth = columnWidth;
	}

}
