package unnamed;

/**
 * Marker for what a block cipher is initialised with; ByteBlock carries the key.
 */
public interface CipherParams
{
}
