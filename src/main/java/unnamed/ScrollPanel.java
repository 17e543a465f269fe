/*
 * Lays out a horizontal strip of MenuRow icons for a HomeScreen, showing up to visibleCount of
 * them from firstVisible, and paints scroll arrows, the icons and the selected row. Each item's
 * position equals its index, and removeItem renumbers the items to keep it so. activateItem adds
 * an item to activeItems and starts a 500 ms timer job; while painting, getItemIcon counts the
 * frames of active items and deactivates them at their limit, and the timer stops when none
 * remain. Methods that use activeItems synchronize on the panel, and frame counters synchronize on
 * their item.
 */
package unnamed;

import java.util.Vector;

public class ScrollPanel {

    public Vector items;
    private Vector activeItems = new Vector();
    /**
     * -1 until the first item is added.
     */
    private int selectedIndex;
    private int width;
    private int height;
    private int firstVisible;
    /**
     * Width of the right-hand strip that holds the down arrow, set to a fifteenth of the panel
     * width.
     */
    private int scrollZone;
    private HomeScreen host;
    public long lastPaintTime = 0;
    private ScheduledJob timer;
    /**
     * When set, active items show their normal image and the arrows use the inactive colours.
     */
    public boolean flipped;

    /**
     * Static, so every panel shares these sizes; the constructor reads itemWidth again.
     */
    public static int itemWidth = CanvasPainter.getImageWidthAt(41);
    public static int itemHeight = CanvasPainter.getImageWidthAt(51);
    public int visibleCount;
    public int marginX = 10;
    public int marginY = 10;

    public ScrollPanel(int w, int h, HomeScreen listener) {
        items = new Vector();
        selectedIndex = -1;
        width = w;
        height = h;
        scrollZone = w / 15;
        host = listener;
        itemWidth = CanvasPainter.getImageWidthAt(41);
        // With a width of 176, margins of 10 and itemWidth 24, this gives 156 * 2 / 78 = 4, which
        // is raised to the minimum of 5.
        visibleCount = (width - marginY - marginY) * 2 / (itemWidth * 2 + marginX * 3);
        if (visibleCount < 5) {
            visibleCount = 5;
        }
    }

    public void toggle() {
        flipped = !flipped;
        host.refresh();
    }

    /**
     * The item's position is its index; activeItems is looked up and removed by it.
     * The timer starts when the first item becomes active.
     */
    public synchronized void activateItem(int index, int len) {
        // Activating an index that is already active does nothing and keeps its frame count.
        if (getActiveItem(index) == null) {
            MenuRow item = (MenuRow) items.elementAt(index);
            synchronized (item) {
                item.frameLimit = len;
                // frameLimit is the number of frames to animate, and framesPainted counts the frames painted
                // so far.
                item.framesPainted = 0;
            }
            activeItems.addElement(item);
            if (activeItems.size() == 1) {
                // Job 44 runs every 500 ms from now, with the panel as target.
                timer = EventDispatcher.createJob(44, null, 0L, 500L, this);
            }
        }
    }

    public synchronized void deactivateItem(int index) {
        // Only the first item with a matching position is removed.
        for (int i = 0; i < activeItems.size(); i++) {
            if (((MenuRow) activeItems.elementAt(i)).position == index) {
                activeItems.removeElementAt(i);
                break;
            }
        }

        if (activeItems.size() == 0 && timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public int getItemCount() {
        return items.size();
    }

    private void appendItem(MenuRow item) {
        items.addElement(item);
        // The first item becomes selected and the window starts at it.
        if (items.size() == 1) {
            selectedIndex = 0;
            firstVisible = 0;
        }

        layoutItems();
    }

    private void layoutItems() {
        if (items.size() == 0) {
            return;
        }

        int lastVisible = getLastVisible();
        int numVisible = lastVisible - firstVisible + 1;
        // The gap between icons. With a width of 176, 5 visible items and itemWidth 24: (156 -
        // 120) * 2 / 11 = 6.
        int space = (width - marginY - marginY - numVisible * itemWidth) * 2 / (2 * numVisible + 1);

        int middle = (lastVisible + firstVisible + 1) / 2;

        for (int i = 0, len = (lastVisible - firstVisible) / 2; i <= len; i++) {
            // 1 when the visible count is even; no item then sits on the centre, and the middle
            // pair straddles it.
            int odd = middle * 2 == (lastVisible + firstVisible + 1) ? 1 : 0;
            ((MenuRow) items.elementAt(middle - i - odd)).left = (width - (i * 2 + odd) * (itemWidth + space)) / 2;
            if (i != 0 || odd != 0) {
                ((MenuRow) items.elementAt(middle + i)).left = (width + (i * 2 + odd) * (itemWidth + space)) / 2;
            }
        }

        // Items outside the window get left = -1.
        if (firstVisible > 0) {
            for (int i = 0; i < firstVisible; i++) {
                ((MenuRow) items.elementAt(i)).left = -1;
            }
        }

        if (lastVisible < items.size() - 1) {
            for (int i = lastVisible + 1; i < items.size(); i++) {
                ((MenuRow) items.elementAt(i)).left = -1;
            }
        }
    }

    public int addItem(String caption, int image, int secondImage) {
        // The id is the item's index when added, and it stays equal to the index because
        // removeItem renumbers.
        int id = items.size();
        MenuRow item = new MenuRow(width, caption, id);
        // getItemIcon shows highlightImage for the selected or animating item and normalImage
        // otherwise.
        item.highlightImage = image;
        item.normalImage = secondImage;
        appendItem(item);

        return id;
    }

    public void removeItem(int index) {
        // The window moves back when the removed item is at or before firstVisible or when the
        // window already reaches the last item, so the strip stays full.
        if ((index <= firstVisible || getLastVisible() == getItemCount() - 1) && firstVisible >= 1) {
            firstVisible --;
        }

        // Removing at or before the selection moves it back one, which can reach -1.
        if (index <= selectedIndex) {
            selectedIndex--;
        }

        synchronized (this) {
            // The item leaves activeItems before the list, so its animation ends with it.
            activeItems.removeElement(items.elementAt(index));
            items.removeElementAt(index);

            // The timer stops once no items are active, as in deactivateItem.
            if (activeItems.size() == 0 && timer != null) {
                timer.cancel();
                timer = null;
            }

            // Keeps the position of each item equal to its index after the removal.
            for (int i = index; i < items.size(); i++) {
                ((MenuRow) items.elementAt(i)).position--;
            }
        }

        // With the first item removed while selected, the selection stays on the first item.
        if (getItemCount() > 0) {
            scrollTo(selectedIndex < 0 ? 0 : selectedIndex);
        }

        layoutItems();
    }

    public void setItemText(int index, String text) {
        if (index < 0 || index >= items.size()) {
            return;
        }

        ((MenuRow) items.elementAt(index)).label = text;
    }

    /**
     * The window moves only when index is outside it. Near the end, index is put in the last slot:
     * with 8 items and 5 visible, index 6 gives firstVisible 2.
     */
    public void scrollTo(int index) {
        selectedIndex = index;
        int lastVisible = getLastVisible();
        if (index < firstVisible || index > lastVisible) {
            if ((selectedIndex + visibleCount) > getItemCount()) {
                firstVisible = selectedIndex - (visibleCount - 1);
            } else {
                firstVisible = index;
            }
            layoutItems();
        }
    }

    /**
     * An 8-pixel-wide, 11-pixel-high target at the left edge around height / 5; it counts only
     * while items are hidden to the left.
     */
    public boolean hitUpArrow(int x, int y) {
        return firstVisible > 0 && x < 8 && y >= (height / 5 - 1) && y <= (height / 5 + 9);
    }

    /**
     * The matching target is the scroll zone on the right, and it counts only while items are
     * hidden past the end.
     */
    public boolean hitDownArrow(int x, int y) {
        return getLastVisible() < items.size() - 1 && x > width - scrollZone && y >= (height / 5 - 1) && y <= (height / 5 + 9);
    }

    /**
     * Returns true when the selection has fallen past the new last visible item, so the caller can
     * move it.
     */
    public boolean scrollUp() {
        firstVisible--;
        layoutItems();
        int lastVisible = getLastVisible();
        if (selectedIndex > lastVisible) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the selection now lies before the window.
     */
    public boolean scrollDown() {
        firstVisible++;
        layoutItems();
        if (selectedIndex < firstVisible) {
            return true;
        }
        return false;
    }

    public void paint(CanvasPainter painter) {
        lastPaintTime = System.currentTimeMillis();

        int h = itemWidth;
        int y = 0;
        int lastVisible = getLastVisible();
        // An arrow is drawn in its active colours when any hidden item on its side is animating.
        if (firstVisible > 0) {
            boolean active = false;
            for (int i = 0; i <= firstVisible - 1; i++) {
                if (getActiveItem(i) != null) {
                    active = true;
                    break;
                }
            }
            paintUpArrow(painter, active);
        }
        if (lastVisible < items.size() - 1) {
            boolean active = false;
            for (int i = firstVisible + visibleCount; i < items.size(); i++) {
                if (getActiveItem(i) != null) {
                    active = true;
                    break;
                }
            }

            painter.pushTranslation(width - scrollZone, 0);
            paintDownArrow(painter, active);
            painter.popState();
        }

        int numVisible = lastVisible - firstVisible + 1;
        int space = (width - marginY - marginY - numVisible * itemWidth) * 2 / (2 * numVisible + 1);
        for (int i = firstVisible; i <= lastVisible; i++) {
            // Icons are drawn at y = itemWidth, and the selected row is drawn one pixel below
            // that.
            painter.drawImageAt(getItemIcon(i), ((MenuRow) items.elementAt(i)).left, h, 33);
        }

        if (selectedIndex >= 0) {
            MenuRow row = (MenuRow) items.elementAt(selectedIndex);
            painter.pushTranslation(0, h + 1);
            row.draw(painter, width);
            painter.popState();
        }
    }

    public synchronized MenuRow getActiveItem(int index) {
        for (int i = 0; i < activeItems.size(); i++) {
            MenuRow item = (MenuRow) activeItems.elementAt(i);
            if (item.position == index) {
                return item;
            }
        }

        return null;
    }

    /**
     * Draws a left-pointing chevron of seven short horizontal lines, one per row, stepping x
     * through 6, 6, 5, 4, 5, 6, 6. The colour moves from the start colour toward the end colour in
     * sixths, and an active arrow swaps the two colours.
     */
    private void paintUpArrow(CanvasPainter painter, boolean active) {
        int startR;
        int startG;
        int startB;
        RgbColor endColor;

        if (active && !flipped) {
            startR = Palette.ERROR_TEXT.red;
            startG = Palette.ERROR_TEXT.green;
            startB = Palette.ERROR_TEXT.blue;
            endColor = Palette.NORMAL_TEXT;
        } else {
            startR = Palette.NORMAL_TEXT.red;
            startG = Palette.NORMAL_TEXT.green;
            startB = Palette.NORMAL_TEXT.blue;
            endColor = Palette.ERROR_TEXT;
        }

        int x = 6;
        int y = height / 5;

        // Integer step per line: red going from 255 to 0 moves by -42 each line.
        int deltaR = (endColor.red - startR) / 6;
        int deltaG = (endColor.green - startG) / 6;
        int deltaB = (endColor.blue - startB) / 6;

        painter.setColor(new RgbColor(startR, startG, startB));
        painter.drawLine(x, y, x - 1, y++);
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x - 2, y++);
        x--;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x - 2, y++);
        x--;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x - 2, y++);
        x++;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x - 2, y++);
        x++;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x - 2, y++);
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x - 1, y);
    }

    /**
     * Mirror of paintUpArrow, pointing right from scrollZone - 6 inside the translated scroll
     * zone.
     */
    private void paintDownArrow(CanvasPainter painter, boolean active) {
        int startR;
        int startG;
        int startB;
        RgbColor endColor;

        if (active && !flipped) {
            startR = Palette.ERROR_TEXT.red;
            startG = Palette.ERROR_TEXT.green;
            startB = Palette.ERROR_TEXT.blue;
            endColor = Palette.NORMAL_TEXT;
        } else {
            startR = Palette.NORMAL_TEXT.red;
            startG = Palette.NORMAL_TEXT.green;
            startB = Palette.NORMAL_TEXT.blue;
            endColor = Palette.ERROR_TEXT;
        }

        int x = scrollZone - 6;
        int y = height / 5;

        int deltaR = (endColor.red - startR) / 6;
        int deltaG = (endColor.green - startG) / 6;
        int deltaB = (endColor.blue - startB) / 6;

        painter.setColor(new RgbColor(startR, startG, startB));
        painter.drawLine(x, y, x + 1, y++);
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x + 2, y++);
        x++;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x + 2, y++);
        x++;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x + 2, y++);
        x--;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x + 2, y++);
        x--;
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x + 2, y++);
        painter.setColor(new RgbColor(startR += deltaR, startG += deltaG, startB += deltaB));
        painter.drawLine(x, y, x + 1, y);
    }

    /**
     * Painting counts animation frames as a side effect, so each call for an active item uses up
     * one frame.
     */
    private int getItemIcon(int itemIndex) {
        int icon;
        MenuRow item = (MenuRow) items.elementAt(itemIndex);
        MenuRow activeItem = getActiveItem(itemIndex);
        if (activeItem != null) {
            if (flipped) {
                icon = item.normalImage;
            } else {
                icon = item.highlightImage;

                boolean done = false;

                synchronized (activeItem) {
                    // count painted frames until the limit is reached
                    if (activeItem.frameLimit >= 0) {
                        // A negative frameLimit animates without limit; otherwise the item is
                        // deactivated once that many frames have been painted.
                        if (++activeItem.framesPainted >= activeItem.frameLimit) {
                            done = true;
                        }
                    }
                }

                if (done) {
                    deactivateItem(itemIndex);
                }
            }
        } else {
            if (itemIndex == selectedIndex) {
                icon = ((MenuRow) items.elementAt(selectedIndex)).highlightImage;
            } else {
                icon = item.normalImage;
            }
        }

        return icon;
    }

    private int getLastVisible() {
        // With fewer items than visibleCount, the last item is the last visible one whatever
        // firstVisible is.
        return getItemCount() > visibleCount ? firstVisible + visibleCount - 1 : getItemCount() - 1;
    }

    /**
     * Each row's column width is updated before layoutItems places the rows again.
     */
    public void resize(int w, int h) {
        width = w;
        height = h;
        scrollZone = w / 15;

        for (int i = 0; i < items.size(); i++) {
            ((MenuRow) items.elementAt(i)).setColumnWidth(width, height);
        }
        layoutItems();
    }
}
