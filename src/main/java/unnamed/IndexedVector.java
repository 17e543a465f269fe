/*
 * Keeps a ListModel's items either sorted by a NameMatcher, which serves as both comparator and
 * item matcher, or in insertion order when sorted is false. Sorted lookups try a binary search,
 * then indexOfSorted, then a linear scan, while unsorted lists use only the linear scan. Most
 * methods synchronize on the object passed to setLock, so setLock must be called before them.
 * Changes are reported through onItemPut, onItemRemoved and onCleared.
 */
package unnamed;

import java.util.Vector;

public class IndexedVector extends ListModel {
  /**
   * Decides between ordered insertion and appending. Changing it does not reorder items already
   * held.
   */
  public boolean sorted = true;
  private KeyComparator keyComparator = new NameMatcher();
  private ItemMatcher matcher = (NameMatcher) keyComparator;

  private Object lock;

  public IndexedVector() { }

  /**
   * Changes matching on the shared comparator object, which also acts as the item matcher.
   */
  public void setMatchByName(boolean matchByName) {
    ((NameMatcher) matcher).matchByName = matchByName;
  }

  public int put(Object entry) {
    synchronized (this.lock) {
      return replaceExisting(entry);
    }
  }

  /**
   * An existing match is removed first, so put does not leave two matching entries. Its old index,
   * or -1 when the entry is new, is passed to onItemPut with the new position.
   */
  private int replaceExisting(Object entry) {
    int entryIndex = findIndex(entry, super.items);
    if (entryIndex != -1) {
      super.items.removeElementAt(entryIndex);
    }
    return onItemPut(entry, entryIndex, insertPosition(entry));
  }

  /**
   * Skips the lookup, so an entry matching one already held is added again.
   */
  public int addNew(Object entry) {
    synchronized (this.lock) {
      return onItemPut(entry, -1, insertPosition(entry));
    }
  }

  /**
   * Copies into the current items under the lock before handing the vector to the superclass.
   */
  public final void setItems(Vector incoming) {
    synchronized (this.lock) {
      StringUtils.copyInto(super.items, incoming);
      super.setItems(incoming);
    }
  }

  public int getIndex(Object entry) {
    synchronized (this.lock) {
      int slot = findIndex(entry, super.items);
      if (slot != -1) {
        return adjustIndex(TreeNode.unwrapItem(super.items.elementAt(slot)), slot);
      }
      return -1;
    }
  }

  public boolean contains(Object entry) {
    synchronized (this.lock) {
      return findIndex(entry, super.items) != -1;
    }
  }

  public int countOf(Object entry) {
    if (this.sorted) {
      return StringUtils.countMatches(super.items, entry, this.keyComparator);
    }
    // In unsorted mode this is the total item count, not the number of matches.
    return super.items.size();
  }

  public int findIndex(Object entry, Vector list) {
    if (this.sorted) {
      // A miss here falls through to the slower searches, so an entry that sits out of sort order
      // is still found.
      int idx = StringUtils.binarySearch(list, entry, this.keyComparator, -1, -1, this.matcher);
      if (idx != -1) {
        return idx;
      }
      idx = StringUtils.indexOfSorted(list, entry, this.matcher);
      if (idx != -1) {
        return idx;
      }
    }
    return StringUtils.indexOfAny(list, entry, -1, -1, this.matcher);
  }

  public Object[] getValues(boolean includeDeleted) {
    synchronized (this.lock) {
      SortableValue[] entries = getEntries(includeDeleted);
      Object[] result = new Object[entries.length];
      for (int i = 0; i < entries.length; i++) {
        result[i] = entries[i].getValue();
      }
      return result;
    }
  }

  public SortableValue getEntryAt(int idx) {
    synchronized (this.lock) {
      return (SortableValue) getItem(idx);
    }
  }

  public TreeNode getRecordAt(int idx) {
    synchronized (this.lock) {
      return (TreeNode) getItem(idx);
    }
  }

  public SortableValue[] getEntries(boolean includeAll) {
    synchronized (this.lock) {
      Vector raw = getItems(includeAll);
      SortableValue[] result = new SortableValue[raw.size()];
      for (int i = 0; i < raw.size(); i++) {
        result[i] = TreeNode.unwrapItem(raw.elementAt(i));
      }
      return result;
    }
  }

  public TreeNode[] getRecords(boolean includeAll) {
    synchronized (this.lock) {
      Vector raw = getItems(includeAll);
      TreeNode[] result = new TreeNode[raw.size()];
      for (int i = 0; i < raw.size(); i++) {
        result[i] = (TreeNode) raw.elementAt(i);
      }
      return result;
    }
  }

  /**
   * Clears everything under the lock, then calls onCleared.
   */
  public void clear() {
    synchronized (this.lock) {
      super.items.removeAllElements();
      onCleared();
    }
  }

  /**
   * Returns false when nothing matches; the removed item and its former index go to
   * onItemRemoved.
   */
  public boolean remove(Object entry) {
    synchronized (this.lock) {
      int entryIndex = findIndex(entry, super.items);
      if (entryIndex != -1) {
        Object removed = super.items.elementAt(entryIndex);
        super.items.removeElementAt(entryIndex);
        onItemRemoved(removed, entryIndex);
        return true;
      }
      return false;
    }
  }

  // Sorted lists insert in order; otherwise the entry is appended
  private int insertPosition(Object entry) {
    // The position comes from a search over the current items with the shared comparator.
    if (this.sorted) {
      return StringUtils.findInsertPosition(super.items, entry, this.keyComparator, false, null);
    }
    super.items.addElement(entry);
    return super.items.size() - 1;
  }

  public void setLock(Object lock) {
    this.lock = lock;
  }
}
