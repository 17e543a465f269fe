package unnamed;

/**
 * Contract for collections that accept and drop items; the int result is implementation-defined.
 */
public interface KeyComparator
{
    int addItem( Object item );

    void removeItem( Object item );
}
