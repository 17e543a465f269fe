/*
 * Draws a scroll indicator as a filled, outlined box holding two seven-column chevrons, one
 * pointing up and one down. Their vertical position follows the scroll value, and their colours
 * show whether scrolling is possible in each direction. getThumbOffset computes the matching
 * centre position using the same 20-pixel reservation for the arrows.
 */
package unnamed;

public class ScrollBarPainter implements ScrollBar {
    public void onDraw(CanvasPainter g, int width, int height, int total, int scroll, int thumbSize) {
        // The thumb size is clamped to at least 1. Nothing is drawn unless total exceeds it and
        // the box is wider than 2 px with a non-zero height.
        int thumb = thumbSize < 1 ? 1 : thumbSize;
        if (total > 0 && width > 2 && height != 0 && total > thumb) {
            int startValue = scroll < 0 ? 0 : scroll;
            int track = total - thumb;
            g.setColor(Palette.FOREGROUND);
            g.fillRect(0, 0, width, height);
            g.drawRect(0, 0, width - 1, height - 1);
            // Each arrow's colour pair shows whether that direction is open: the ERROR pair when
            // it can scroll, the WARNING-to-INFO pair at the limit.
            boolean canScrollBack = startValue > 0;
            boolean canScrollForward = startValue < track;
            RgbColor startColor;
            RgbColor endColor;
            if (canScrollBack) {
                startColor = Palette.ERROR_BACKGROUND;
                endColor = Palette.ERROR_TEXT;
            } else {
                startColor = Palette.WARNING_TEXT;
                endColor = Palette.INFO_TEXT;
            }
            int red = startColor.red;
            int green = startColor.green;
            int blue = startColor.blue;
            // Integer division means six steps can stop short of the end colour by up to 5 per
            // channel.
            int stepR = (endColor.red - red) / 6;
            int stepG = (endColor.green - green) / 6;
            int stepB = (endColor.blue - blue) / 6;
            // Scales the clamped scroll into height - 20 pixels, leaving room for the arrows.
            // Example: height 100, track 40 and scroll 10 give 80*10*10/40/10 = 20.
            int offset = (height - 16 - 4) * (startValue < track ? startValue : track) * 10 / track / 10;

            // upper arrow, drawn column by column with a six-step colour gradient
            int x = (width - 7) / 2;
            // Columns run from x to x+6, centring the arrow. In each drawLine the x++ argument
            // yields the same x, so the line is vertical, and then the next column is selected.
            int y = offset + 2 + 5;
            // Column heights 2,3,3,3,3,3,2 rise to four rows above the base at the middle column,
            // forming the upward chevron.
            g.setColor(startColor);
            g.drawLine(x, y, x++, y - 1);
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(new RgbColor(red, green, blue));
            g.drawLine(x, y, x++, y - 2);
            y--;
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(new RgbColor(red, green, blue));
            g.drawLine(x, y, x++, y - 2);
            y--;
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(new RgbColor(red, green, blue));
            g.drawLine(x, y, x++, y - 2);
            y++;
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(new RgbColor(red, green, blue));
            g.drawLine(x, y, x++, y - 2);
            y++;
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(new RgbColor(red, green, blue));
            g.drawLine(x, y, x++, y - 2);
            red += stepR;
            green += stepG;
            blue += stepB;
            g.setColor(new RgbColor(red, green, blue));
            g.drawLine(x, y, x, y - 1);

            RgbColor arrowBase;
            RgbColor arrowTip;
            if (canScrollForward) {
                arrowBase = Palette.ERROR_BACKGROUND;
                arrowTip = Palette.ERROR_TEXT;
            } else {
                arrowBase = Palette.WARNING_TEXT;
                arrowTip = Palette.INFO_TEXT;
            }
            int baseR = arrowBase.red;
            int baseG = arrowBase.green;
            int baseB = arrowBase.blue;
            int tipR = (arrowTip.red - baseR) / 6;
            int tipG = (arrowTip.green - baseG) / 6;
            int tipB = (arrowTip.blue - baseB) / 6;

            // lower arrow, mirrored below the upper one
            x = (width - 7) / 2;
            // Starts 6 rows below the upper arrow's base and reaches 4 rows further down at the
            // middle column, so the pair spans offset+3 to offset+17.
            y = offset + 2 + 5 + 6;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x++, y + 1);
            baseR += tipR;
            baseG += tipG;
            baseB += tipB;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x++, y + 2);
            y++;
            baseR += tipR;
            baseG += tipG;
            baseB += tipB;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x++, y + 2);
            y++;
            baseR += tipR;
            baseG += tipG;
            baseB += tipB;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x++, y + 2);
            y--;
            baseR += tipR;
            baseG += tipG;
            baseB += tipB;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x++, y + 2);
            y--;
            baseR += tipR;
            baseG += tipG;
            baseB += tipB;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x++, y + 2);
            baseR += tipR;
            baseG += tipG;
            baseB += tipB;
            g.setColor(new RgbColor(baseR, baseG, baseB));
            g.drawLine(x, y, x, y + 1);
            return;
        }
    }

    /**
     * Equals scroll * (barSize - 20) / (total - thumbSize) + 10, truncated, which centres the
     * value within the 20-pixel arrow area. Example: barSize 100, total 50, thumb 10 and scroll 20
     * give (3200 + 160 + 640) / 80 = 50. total must differ from thumbSize.
     */
    public int getThumbOffset(int barSize, int total, int scroll, int thumbSize) {
        return (scroll * (barSize - 16 - 4) * 2 + 4 * (total - thumbSize) + 16 * (total - thumbSize)) / (2 * (total - thumbSize));
    }
}
