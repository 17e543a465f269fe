/*
 * A node in a NodeTreeView that holds its display item, its parent, and a lazily created
 * IndexedVector of children sharing the tree's lock. insertChild and removeChild search the whole
 * subtree with findNode and change children under that lock. They then refresh the node's state
 * with updateState and tell the tree to lay out, react to removal or a click, and repaint.
 * updateState turns expandable, children and selected into a value passed to
 * item.setDepthIfChanged. compareTo and equals both delegate to the items.
 */
package unnamed;

/**
 * Cvor liste.
 * Sadrzi pokazivac na roditeljsko NodeTreeView, pokazivac na roditeljski cvor 
 * (TreeNode), niz child TreeNode-ova, item koji sadrzi prikazne informacije
 * cvora, kao i informaciju o tome da li je cvor selektovan.
 */
public class TreeNode implements Sortable
{

    public TreeNode parent;
    /**
     * Created in the constructor for root nodes and on the first insertChild otherwise; null for a
     * leaf that never had children.
     */
    public IndexedVector children;
    /**
     * isRoot keeps a node expandable in removeChild after its last child is gone.
     */
    public boolean expandable,  isRoot;
    public SortableValue item;
    private boolean      selected;
    private NodeTreeView tree;
    public int           index;
    /**
     * Set to the parent's depth plus one when a node is inserted.
     */
    public int           depth;

    public TreeNode(NodeTreeView tree, TreeNode parent, boolean setRoot, SortableValue item)
    {
        this.tree = tree;
        this.parent = parent;
        // Runs before item is assigned, so its updateState does nothing; the updateState at the
        // end of the constructor applies the state.
        setExpandable(setRoot);
        if (setRoot)
        {
            isRoot = true;
            children = new IndexedVector();
            children.setLock(tree.getLock());
        }
        this.item = item;
        updateState();
    }

    /**
     * Rekurzivno trazi dati item u stablu
     * @param item
     */
    public TreeNode findNode(Object item)
    {
        // Looks in the direct children by index first, then searches each child's subtree
        // depth-first, returning the first match or null. Nested calls take the same monitor
        // again, which Java allows.
        synchronized (tree.getLock())
        {
            int idx = -1;
            if (children != null)
                idx = children.getIndex(item);
            if (idx != -1)
            {
                return (TreeNode) children.getRecordAt(idx);
            }
            int n = 0;
            while ((children != null) && n < children.size())
            {
                TreeNode nd = ((TreeNode) children.getRecordAt(n)).findNode(item);
                if (nd != null)
                {
                    return nd;
                }
                n++;
            }
            return null;
        }
    }

    /**
     * Metoda za insertovanje child TreeNode-a u niz
     * @param item
     */
    public TreeNode insertChild(SortableValue item)
    {
        // A null item is ignored.
        if(item == null)
            return null;
        TreeNode childNode = null;
        synchronized (tree.getLock())
        {
            childNode = findNode(item);
            boolean isSelected = false;
            // An item already present anywhere below keeps its node and that node's parent, not
            // necessarily this node. The node is taken out, given the new item, and put back with
            // its selected flag kept. A new node always starts unselected.
            if (childNode != null && childNode.parent != null)
            {
                isSelected = childNode.item.selected;
                childNode.parent.children.remove(childNode);
                childNode.item = item;
                childNode.depth = childNode.parent.depth + 1;
            } else if (childNode == null)
            {
                childNode = new TreeNode(tree, this, false, item);
                // A node that gains its first child while not expandable is marked isRoot, so
                // removeChild keeps it expandable after its last child is removed.
                if (!expandable)
                    isRoot = true;
                setExpandable(true);
                if (children == null)
                {
                    children = new IndexedVector();
                    children.setLock(tree.getLock());
                }
                childNode.depth = this.depth + 1;
            }
            
            childNode.item.selected = isSelected;
            childNode.parent.children.put(childNode);
            childNode.updateState();
			
            tree.updateNodeLayout(childNode);
        }
        // Called after the lock is released.
        tree.handleNodeClick(childNode);
        return childNode;
    }

    /**
     * Uklanja child node iz niza
     * @param key - child
     */
    public boolean removeChild(Object key)
    {
        // Returns true only if the key was found somewhere in the subtree. The tree is notified
        // before the node is detached. A non-root parent left without children stops being
        // expandable. Relayout runs inside the lock and repaint outside it.
        boolean value = false;
        synchronized (tree.getLock())
        {
            TreeNode child = findNode(key);
            if (child != null)
            {
                value = true;
                tree.onNodeRemoved(child);
                TreeNode childParent = child.parent;
                childParent.children.remove(child);
                if (childParent.children.size() == 0)
                    if (!childParent.isRoot)
                        childParent.setExpandable(false);
                childParent.updateState();
                tree.relayout();
            }
        }
        tree.repaint();
        return value;
    }

    public boolean hasChildren()
    {
        return ((children != null) && (children.size() > 0));
    }

    /**
     * Updateuje stanje cvora u zavisnosti od toga da li ima expandable ili
     * selektovan, selektovat ce ga na 3 u suprotnom ce ga staviti na 2
     */
    public void updateState()
    {
        // Having children forces expandable to true. The value is 0 when the node is not
        // expandable, 1 when it is expandable without children, 2 with children, and 3 with
        // children and selected. Example: a root with no children gets 1, and after a child is
        // inserted and setSelected(true) it gets 3.
        if (item != null)
        {
            if ((children != null) && (children.size() > 0))
                expandable = true;
            if (!expandable)
                item.setDepthIfChanged(0);
            else if ((children != null) && (children.size() != 0))
            {
                if (selected)
                    item.setDepthIfChanged(3);
                else
                    item.setDepthIfChanged(2);
            } else
            {
                item.setDepthIfChanged(1);
            }
        }
    }

    public void setExpandable(boolean expandable)
    {
        this.expandable = expandable;
        updateState();
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
        updateState();
    }

    /**
     * Returns the item's value for a SortableValue or a TreeNode, and any other object unchanged.
     */
    public static Object unwrapValue(Object theObject)
    {
        if (theObject instanceof SortableValue)
        {
            return ((SortableValue) theObject).getValue();
        }
        if (theObject instanceof TreeNode)
        {
            return ((TreeNode) theObject).item.getValue();
        }
        return theObject;
    }

    /**
     * A TreeNode yields its item; any other argument is cast to SortableValue, so a different type
     * throws ClassCastException.
     */
    public static SortableValue unwrapItem(Object theObject)
    {
        if (theObject instanceof TreeNode)
        {
            TreeNode node = (TreeNode) theObject;
            if (node != null)
            {
                return node.item;
            }
            
            return null;
        }
        return (SortableValue) theObject;
    }

    /**
     * Compara dva item objekta unutar cvora
     * @param object
     */
    public int compareTo(Object object)
    {
        // Assumes the argument is a TreeNode.
        return item.compareTo(((TreeNode) object).item);
    }

    public boolean equals(Object object)
    {
        if (this == object)
        {
            return true;
        }
        if (!(object instanceof TreeNode))
        {
            return false;
        }
        // Two distinct nodes are equal when their items are equal.
        return unwrapItem(this).equals(unwrapItem(object));
    }

    public int[] getPositions()
    {
        // Passes through the positions of the item's value when that value is Sortable, otherwise
        // returns null.
        if (item.getValue() instanceof Sortable)
        {
            return ((Sortable) item.getValue()).getPositions();
        }
        return null;
    }
}
