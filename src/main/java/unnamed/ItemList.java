/*
 * Wraps a hidden ListSelectionView attached as the screen's child, and forwards selection, search
 * range, type-ahead, matching and sorting settings to it. setItems clears the view first, then
 * wraps each entry that is not a SortableValue in a TextItem padded by itemPadding. The view
 * therefore receives only SortableValue entries.
 */
package unnamed;

import java.util.Vector;

/*
 A list focused item list
 */
public class ItemList extends Screen {

    private ListSelectionView listSelectionView;
    /**
     * Read when items are wrapped, so a change affects only later setItems calls.
     */
    public int itemPadding = CanvasPainter.getFontIndex(0, 8);

    public ItemList(String name) {
        super(null, name);
        style = 1;
        cornerRadius = 7;
        computeBounds();

        // setup the list selection view
        this.listSelectionView = new ListSelectionView(this, null);
        this.listSelectionView.visible = false;
        attachToParent(this.listSelectionView);
    }

    public void setTypeAheadEnabled(boolean enabled) {
        this.listSelectionView.setTypeAheadEnabled(enabled);
    }

    public void setSearchRange(int firstIndex, int lastIndex) {
        this.listSelectionView.firstIndex = firstIndex;
        this.listSelectionView.lastIndex = lastIndex;
    }

    public void setMatchByName(boolean matchByName) {
        this.listSelectionView.setMatchByName(matchByName);
    }

    public void setPrompt(String title) {
        this.listSelectionView.setText(title);
    }

    public void setItems(Vector items) {
        this.listSelectionView.clearAll();
        // A null or empty vector leaves the view cleared.
        if ((items == null) || (items.size() == 0)) {
            return;
        }

        Vector content = new Vector();
        for (int i = 0; i < items.size(); ++i) {
            Object obj = items.elementAt(i);
            if (!(obj instanceof SortableValue)) {
                // Entries that are already SortableValue are passed through unchanged.
                obj = this.wrapItem(obj);
            }
            content.addElement(obj);
        }

        this.listSelectionView.setItems(content);
    }

    public Object getSelected() {
        return this.listSelectionView.getSelectedValue();
    }

    public void setSelected(Object obj) {
        this.listSelectionView.selectObject(obj);
    }

    public boolean containsItem(Object obj) {
        return this.listSelectionView.containsObject(obj);
    }

    private SortableValue wrapItem(Object obj) {
        return new TextItem(obj, itemPadding, itemPadding);
    }

    public void setSorted(boolean sorted) {
        this.listSelectionView.setSorted(sorted);
    }

    public boolean handleFire() {
        return super.handleFire();
    }
}
