package unnamed;

public class ScrollBarPainter implements LayoutCallback {
    public void onDraw(CanvasPainter g, int length, int thickness, int total, int scroll, int thumbSize) {
        int thumb = thumbSize < 1 ? 1 : thumbSize;
        if (total > 0 && length > 2 && thickness != 0 && total > thumb) {
            int startValue = scroll < 0 ? 0 : scroll;
            int track = total - thumb;
            g.setColor(Palette.FOREGROUND);
            g.fillRect(0, 0, length, thickness);
            g.drawRect(0, 0, length - 1, thickness - 1);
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
            int stepR = (endColor.red - red) / 6;
            int stepG = (endColor.green - green) / 6;
            int stepB = (endColor.blue - blue) / 6;
            int offset = (thickness - 16 - 4) * (startValue < track ? startValue : track) * 10 / track / 10;

            // upper arrow, drawn column by column with a six-step colour gradient
            int x = (length - 7) / 2;
            int y = offset + 2 + 5;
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
            x = (length - 7) / 2;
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

    public int measureSize(int barSize, int limit, int value, int length) {
        return (value * (barSize - 16 - 4) * 2 + 4 * (limit - length) + 16 * (limit - length)) / (2 * (limit - length));
    }
}
