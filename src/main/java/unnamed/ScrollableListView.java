/*
 * Draws a Conversation's text lines one per row inside a window from firstRow to lastRow.
 * beforePaint sizes that window, scrolls it to the first pending message and publishes the scroll
 * bar values, so it must run before paintOverlay. paintOverlay draws image and text entries left
 * to right. handleUp and handleDown move the window by one line, but only when the screen has no
 * parent.
 */
package unnamed;

public class ScrollableListView extends Screen {
    public Conversation model;
    /**
     * Starts at the height of image 14 and is raised to the message font height when that is
     * taller.
     */
    public int rowHeight = CanvasPainter.getImageHeightAt(14);
    public int firstRow = 0;
    private int lastRow = 0;
    public int visibleRows;

    public ScrollableListView(Screen parent, Conversation model) {
        super(parent, null);
        this.model = model;
        if (CanvasPainter.getFontHeight(MessageEntry.getFlags()) > rowHeight) {
            rowHeight = CanvasPainter.getFontHeight(MessageEntry.getFlags());
        }
    }

    public void beforePaint() {
        super.beforePaint();
        // E.g. a height of 100 with 18-pixel rows shows 5 rows.
        visibleRows = boundsHeight / rowHeight;
        int focusIndex = model.getFirstPendingIndex();
        if (focusIndex != -1) {
            MessageEntry focused = model.getMessage(focusIndex);
            if ((model.getLineCount() - focused.position) < visibleRows) {
                firstRow = model.getLineCount() - visibleRows;
                firstRow = firstRow < 0 ? 0 : firstRow;
            } else {
                firstRow = focused.position;
                firstRow = firstRow < 0 ? 0 : firstRow;
            }
        }
        lastRow = model.getLineCount() - 1;
        // E.g. 30 lines, firstRow 10 and 5 rows give lastRow 14.
        if ((lastRow - firstRow) + 1 > visibleRows) {
            lastRow = (visibleRows + firstRow) - 1;
        }
        MessageEntry message;
        for(int i = 0; i < model.getMessageCount(); i++ ) {
            message = model.getMessage(i);
            message.isHighlighted = true;
        }
        scrollTotal = model.getLineCount();
        scrollOrigin = firstRow;
        scrollExtent = visibleRows;
        hasScrollBar = scrollTotal > scrollExtent;
    }

    public void paintOverlay(CanvasPainter g) {
        int drawX = 0, drawY = 0, index = 0;
        String text = null;
        MessageEntry owner = null;
        firstRow = firstRow < 0 ? 0 : firstRow;
        for (int row = firstRow; row <= lastRow; row++ ) {
            TextLine textLine = model.getLine(row);
            // The font is set again only when the next line belongs to a different message.
            if (owner == null || owner != textLine.owner) {
                owner = textLine.owner;
                g.setFont(MessageEntry.getFlags());
            }
            for (index = 0; index < textLine.entries.size(); index++ ) {
                if (textLine.entries.elementAt(index) instanceof Integer) {
                    int imageIndex = ((Integer) textLine.entries.elementAt(index)).intValue();
                    g.drawImageAt(imageIndex, drawX, drawY, 20);
                    drawX += CanvasPainter.getImageWidthAt(imageIndex);
                } else {
                    text = null;
                    // A String[] as a line's first entry is drawn in the owner's primary style;
                    // every other string is drawn in the secondary style.
                    if ((index == 0) && (textLine.entries.elementAt(index) instanceof String[])) {
                        g.setColor(owner.primaryStyle);
                        text = ((String[]) textLine.entries.elementAt(index))[0];
                    } else {
                        g.setColor(owner.secondaryStyle);
                        text = (String) textLine.entries.elementAt(index);
                    }
                    g.drawString(text, drawX, drawY, 20);
                    drawX += g.stringWidth(text);
                }
            }
            drawY += rowHeight;
            drawX = 0;
        }
    }

    public boolean handleDown() {
        if (parent != null)
            return super.handleDown();
        firstRow++;
        if ((firstRow + visibleRows) - 1 > model.getLineCount() - 1) {
            firstRow--;
            firstRow = firstRow < 0 ? 0 : firstRow;
        } else {
            register();
        }
        return true;
    }

    public boolean handleUp() {
        if (parent != null)
            return super.handleUp();
        firstRow--;
        if (firstRow < 0) {
            firstRow = 0;
        } else {
            register();
        }
        return true;
    }

    public void onScrollChange(boolean scrollUp) {
        if (scrollUp) {
            handleUp();
        } else {
            handleDown();
        }
    }
}
