/*
 * Keeps a private copy of a byte range taken at construction and returns that copy's array as
 * cipher parameters.
 */
package unnamed;

public class ByteBlock implements CipherParams {
	private byte[] mData;

	public ByteBlock(byte[] data) {
		this(data, 0, data.length);
	}

	public ByteBlock(byte[] data, int offset, int length) {
		mData = new byte[length];
		System.arraycopy(data, offset, mData, 0, length);
	}

	public byte[] getData() {
		return mData;
	}
}
