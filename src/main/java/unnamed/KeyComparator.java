package unnamed;

/**
 * Ranks items against the key given to setKey; compareToKey is below 0 for an item that sorts before it.
 */
public interface KeyComparator
{
    int compareToKey( Object item );

    void setKey( Object key );
}
