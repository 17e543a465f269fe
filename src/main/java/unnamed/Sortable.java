package unnamed;

/**
 * Contract for values that order themselves against another value and expose an index array.
 */
public interface Sortable {
    int compareTo(Object other);
    int[] getPositions();
}
