package unnamed;

/**
 * StringUtils under the second name that AccountStore and ContactEditForm use, with the members
 * only they call.
 */
public class Util extends StringUtils
{
	public static boolean sameText(String a, String b)
	{
		return sameValue(a, b);
	}

	public static String trimmed(String s)
	{
		return trim(s);
	}

	public static String nonNullString(String s)
	{
		return nonNull(s);
	}

	public static byte[] encodeInt(int v)
	{
		return intToBytes(v);
	}

	public static int readIntAt(byte[] b, int off)
	{
		return readInt(b, off);
	}

	public static String readStringField(byte[] b, int[] pos, boolean utf8)
	{
		return readText(b, pos, utf8);
	}

	/** src with a two-byte length in front; returns the offset after it. */
	public static int writeBytes(byte[] src, byte[] dst, int off)
	{
		off = writeShort(dst, (short) src.length, off);
		System.arraycopy(src, 0, dst, off, src.length);
		return off + src.length;
	}

	public static int writeByte(byte[] dst, byte v, int off)
	{
		dst[off] = v;
		return off + 1;
	}

	public static int writeInt(byte[] dst, int v, int off)
	{
		System.arraycopy(intToBytes(v), 0, dst, off, 4);
		return off + 4;
	}
}
