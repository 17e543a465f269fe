/*
 * Disabled separator row with empty text that draws one horizontal line and always reports size 3.
 */
package unnamed;

public class SeparatorItem extends SortableValue {

    public SeparatorItem() {
        super("");
        enabled = false;
    }

    public void paint(CanvasPainter g) {
        g.setColor(Palette.PANEL_BACKGROUND);
        // The line is inset from both ends; for example, depth 100 draws x 5 to 94.
        g.drawLine(5, 1, this.depth - 6, 1);
    }

    public int computeSize() {
        return 3;
    }
}
