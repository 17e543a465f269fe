/*
 * Form item that draws a label line, then an icon beside a bordered white box holding the
 * secondary text and a caret. measureHeight, draw, getContentWidth and isIconClick share the same
 * offsets: a 3-pixel inset, then leftPadding + 3 before the box.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

public class IconTextItem extends ItemBase {

	public int iconIndex;
	public int leftPadding;

	public int measureHeight(int viewportWidth) {
		int textHeight = 0;
		if (label != null && label.length() > 0) {
			textHeight = TextRenderer.measureTextHeight(label, ItemBase.primaryFont, viewportWidth, 0) + 1;
		}
		String secondaryText = getSecondaryText();
		int secondaryHeight = 0;
		if (secondaryText != null && secondaryText.length() > 0) {
			secondaryHeight = TextRenderer.measureTextHeight(secondaryText, Screen.boldFont, viewportWidth - leftPadding - 3, 0);
		} else {
			secondaryHeight = CanvasPainter.getFontHeight(Screen.boldFont);
		}
		// Example: label height 12 (+1), text 14, icon 16 and padding 2 give 13 + max(14, 16) + 4
		// = 33.
		return textHeight + Math.max(secondaryHeight, CanvasPainter.getImageHeightAt(iconIndex)) + ItemBase.padding + ItemBase.padding;
	}

	public void draw(CanvasPainter context, int width, int height) {
		context.pushTranslation(3, 0);
		// Width loses 3 for the left inset and 3 more for the right margin.
		width -= 3;
		width -= 3;

		int topOffset = computeOffset(width);

		context.setColor(Palette.BACKGROUND);
		drawLabel(context, width);

		context.drawImageAt(iconIndex, 0, height / 2, 6);
		int subHeight = height - topOffset;

		if (leftPadding > 0) {
			width -= leftPadding;
			width -= 3;
		}
		context.pushTranslation(leftPadding + 3, topOffset);
		if (focused) {
			context.setColor(Palette.BACKGROUND);
		} else {
			context.setColor(Palette.GRAY);
		}
		context.drawRect(0, 0, width, subHeight - 1);

		context.pushTranslation(ItemBase.padding, ItemBase.padding);
		context.setColor(Palette.WHITE);
		context.fillRect(0, 0, width - 2 * ItemBase.padding + 1, subHeight - 2 * ItemBase.padding);

		context.setColor(Palette.BLACK);
		String text = getSecondaryText();

		int mode = 0;
		// Phone-number and password constraints clip in mode 1; all others use mode 0.
		if (constraint == TextField.PHONENUMBER || constraint == TextField.PASSWORD) {
			mode = 1;
		}

		context.pushTranslation(textOffset, 0);
		context.pushTranslatedClip(1, mode, 0 - textOffset, 0, width - 2 * ItemBase.padding, subHeight);
		TextRenderer.drawWrappedText(text, Screen.boldFont, context, width - 2 * ItemBase.padding - textOffset, subHeight, 0, 0);
		// The clip is popped before drawCaret, so the caret is drawn in the scrolled text frame
		// but without the clip.
		context.popState();
		drawCaret(context);
		context.popState();
		context.popState();
		context.popState();

		context.setColor(Palette.BACKGROUND);

		// Five states are pushed in all (four translations and the clip), and this fifth pop
		// balances the first translation.
		context.popState();

	}

	public int getContentWidth() {
		if (leftPadding > 0)
			return super.getContentWidth() - leftPadding - 3;
		return super.getContentWidth();
	}

	/**
	 * Taps left of the text box, which starts leftPadding + 6 pixels from the item's edge, count
	 * as icon taps.
	 */
	public boolean isIconClick(int x, int y) {
		if (x < leftPadding + 3 + 3) {
			return true;
		}
		return false;
	}

}
