package unnamed;

/**
 * Contract for collections that report an item's position and expose an index array.
 */
public interface Sortable {
    int indexOf(Object item);
    int[] getIndices();
}
