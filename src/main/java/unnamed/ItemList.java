package unnamed;

import java.util.Vector;

/*
 A list focused item list
 */
public class ItemList extends Screen {

    /**
     * Screen that shows its items through a single ListSelectionView child.
     */
    private ListSelectionView listSelectionView;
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

    public void setLoop(boolean selectable) {
        this.listSelectionView.setTypeAheadEnabled(selectable);
    }

    public void setOffset(int offsetX, int offsetY) {
        this.listSelectionView.firstIndex = offsetX;
        this.listSelectionView.lastIndex = offsetY;
    }

    public void setSelectable(boolean selectable) {
        this.listSelectionView.setMatchByName(selectable);
    }

    public void setPrompt(String title) {
        this.listSelectionView.setText(title);
    }

    public void setItems(Vector items) {
        this.listSelectionView.clearAll();
        if ((items == null) || (items.size() == 0)) {
            return;
        }

        Vector content = new Vector();
        for (int i = 0; i < items.size(); ++i) {
            Object obj = items.elementAt(i);
            // Items that are not already SortableValue are wrapped in a TextItem with itemPadding
            // on both sides.
            if (!(obj instanceof SortableValue)) {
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

    /**
     * Only reports whether the object is present; the list is not changed.
     */
    public boolean containsItem(Object obj) {
        return this.listSelectionView.containsObject(obj);
    }

    private SortableValue wrapItem(Object obj) {
        return new TextItem(obj, itemPadding, itemPadding);
    }

    public void setFocused(boolean focused) {
        this.listSelectionView.setSorted(focused);
    }

    public boolean handleFire() {
        return super.handleFire();
    }
}
