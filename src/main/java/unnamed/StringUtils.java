package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * Static helpers for text, numbers, big-endian byte fields and sorted vectors.
 */
public class StringUtils
{
	/** The characters allowed in a user name, shown when checkUserName finds others. */
	public static String userNameChars = "a-z 0-9 . _ -";

	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isBlank(String s)
	{
		return s == null || s.trim().length() == 0;
	}

	public static String nonNull(String s)
	{
		return s == null ? "" : s;
	}

	public static String trim(String s)
	{
		// Never returns null, so callers can call equals on the result directly.
		return s == null ? "" : s.trim();
	}

	// Drops the characters in chars; a leading '+' too when plus is set.
	private static String strip(String s, String chars, boolean plus)
	{
		// null stays null here, unlike trim.
		if (s == null) { return null; }
		s = s.trim();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// The '+' is dropped only before anything is kept: normalize(" +1 (555) 123-4567 ")
			// gives "15551234567"; clean keeps the '+' and any '/'.
			if (chars.indexOf(c) == -1 && !(plus && c == '+' && sb.length() == 0)) { sb.append(c); }
		}
		return sb.toString();
	}

	/** Strips phone formatting (spaces and -().) from a number. */
	public static String clean(String s)
	{
		return strip(s, " -().", false);
	}

	/** The key form of an address or number: trimmed, without formatting or a leading '+'. */
	public static String normalize(String s)
	{
		return strip(s, " -()./", true);
	}

	/** Only the digits of a number. */
	public static String stripNumber(String s)
	{
		StringBuffer sb = new StringBuffer();
		// A null number gives "".
		for (int i = 0; s != null && i < s.length(); i++)
		{
			if (Character.isDigit(s.charAt(i))) { sb.append(s.charAt(i)); }
		}
		return sb.toString();
	}

	/** True when both numbers are the same, one of them perhaps with the country code in front. */
	public static boolean numbersMatch(String a, String b, String countryCode)
	{
		a = stripNumber(a);
		b = stripNumber(b);
		// Numbers with no digits never match, not even each other.
		if (a.length() == 0 || b.length() == 0) { return false; }
		// Only a country code prefix is allowed: with "49", "4930123" matches "30123".
		return a.equals(b) || a.equals(countryCode + b) || b.equals(countryCode + a);
	}

	public static boolean sameValue(String a, String b)
	{
		return nonNull(a).equals(nonNull(b));
	}

	public static int compare(String a, String b)
	{
		// null sorts as "", and case is ignored.
		return nonNull(a).toLowerCase().compareTo(nonNull(b).toLowerCase());
	}

	/** Joins the non-empty parts with a space. */
	public static String concat(String a, String b)
	{
		// Either part may be null or empty: ("", "lee") gives "lee", ("ann", null) gives "ann".
		if (isEmpty(a)) { return nonNull(b); }
		return isEmpty(b) ? a : a + " " + b;
	}

	public static String replace(String src, String find, String with)
	{
		// An empty find would match at every position without advancing, so src comes back
		// unchanged.
		if (src == null || isEmpty(find)) { return src; }
		if (with == null) { with = ""; }
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int at;
		while ((at = src.indexOf(find, from)) != -1)
		{
			sb.append(src.substring(from, at)).append(with);
			// The search resumes after the match, so inserted text is never rescanned: replacing
			// "a" with "aa" in "aa" gives "aaaa".
			from = at + find.length();
		}
		return sb.append(src.substring(from)).toString();
	}

	/** Splits on sep, keeping empty fields; never returns an empty array. */
	public static String[] split(String s, String sep, boolean flag)
	{
		Vector parts = new Vector();
		int from = 0;
		int at;
		if (s == null) { s = ""; }
		// sep must not be empty, or indexOf keeps matching at from and the loop never advances.
		// "a,,b" on "," gives {"a", "", "b"}; null gives {""}.
		while ((at = s.indexOf(sep, from)) != -1)
		{
			parts.addElement(s.substring(from, at));
			from = at + sep.length();
		}
		parts.addElement(s.substring(from));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** Inserts ins at pos; isChar pads it with spaces where the neighbours are not blank. */
	public static String insertAt(String text, String ins, int pos, boolean isChar)
	{
		text = nonNull(text);
		ins = nonNull(ins);
		// A position outside the text appends at the end.
		if (pos < 0 || pos > text.length()) { pos = text.length(); }
		if (isChar)
		{
			// Any char at or below ' ', control chars included, counts as blank.
			if (pos > 0 && text.charAt(pos - 1) > ' ') { ins = " " + ins; }
			if (pos < text.length() && text.charAt(pos) > ' ') { ins = ins + " "; }
		}
		return text.substring(0, pos) + ins + text.substring(pos);
	}

	public static boolean isValidEmail(String s)
	{
		int at = s == null ? -1 : s.indexOf('@');
		return at > 0 && at == s.lastIndexOf('@') && s.indexOf('.', at + 2) != -1 && !s.endsWith(".");
	}

	/** 0 valid, 1 empty, 2 length not 3..20, 3 characters outside userNameChars. */
	public static int checkUserName(String s)
	{
		if (isEmpty(s)) { return 1; }
		// Length is checked before the characters, so a too short name reports 2 even with bad
		// characters.
		if (s.length() < 3 || s.length() > 20) { return 2; }
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// Upper case letters are rejected with 3.
			if (!(c >= 'a' && c <= 'z') && !Character.isDigit(c) && "._-".indexOf(c) == -1) { return 3; }
		}
		return 0;
	}

	// ---- big-endian byte fields ----

	public static byte readByte(byte[] b, int off)
	{
		return b[off];
	}

	public static byte readByte(byte[] b, int[] pos)
	{
		return b[pos[0]++];
	}

	public static short readShort(byte[] b, int off)
	{
		// Masking stops sign extension of the low byte; the cast to short makes 0xFFFF read as -1,
		// which callers mask back.
		return (short) (((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF));
	}

	public static short readShort(byte[] b, int[] pos)
	{
		// pos is a one-element cursor, moved past the field before it is read.
		pos[0] += 2;
		return readShort(b, pos[0] - 2);
	}

	public static int readInt(byte[] b, int off)
	{
		return ((b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	public static int readInt(byte[] b, int[] pos)
	{
		pos[0] += 4;
		return readInt(b, pos[0] - 4);
	}

	public static long readLong(byte[] b, int off)
	{
		// The low half is masked to unsigned, or its sign bit would fill the high 32 bits.
		return ((long) readInt(b, off) << 32) | (readInt(b, off + 4) & 0xFFFFFFFFL);
	}

	/** A string with a one-byte length in front. */
	public static String readString(byte[] b, int[] pos, boolean utf8)
	{
		// Lengths run 0 to 255.
		int len = readByte(b, pos) & 0xFF;
		pos[0] += len;
		return readStringAt(b, pos[0] - len, len, utf8);
	}

	/** A string with a two-byte length in front. */
	public static String readText(byte[] b, int[] pos, boolean utf8)
	{
		// Lengths run 0 to 65535.
		int len = readShort(b, pos) & 0xFFFF;
		pos[0] += len;
		return readStringAt(b, pos[0] - len, len, utf8);
	}

	/** Decodes len bytes at off: UTF-8 when utf8 is set, else one byte per char. */
	public static String readStringAt(byte[] b, int off, int len, boolean utf8)
	{
		if (!utf8) { return bytesToString(b, off, len); }
		try
		{
			return new String(b, off, len, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return bytesToString(b, off, len);
		}
	}

	/** Writes the bytes of s without a length; returns the offset after them. */
	public static int writeString(String s, byte[] b, int off, boolean utf8)
	{
		// b must have room for the bytes; in UTF-8 they can outnumber the chars.
		byte[] data = utf8 ? encodeString(s) : stringToBytes(s);
		System.arraycopy(data, 0, b, off, data.length);
		return off + data.length;
	}

	public static int writeShort(byte[] b, short v, int off)
	{
		System.arraycopy(shortToBytes(v), 0, b, off, 2);
		return off + 2;
	}

	/** src with a two-byte length in front; returns the offset after it. */
	public static int writeBytes(byte[] src, byte[] dst, int off)
	{
		// Only the low 16 bits of the length are written, so src must stay under 65536 bytes.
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

	public static int writeLong(byte[] b, long v, int off)
	{
		System.arraycopy(longToBytes(v), 0, b, off, 8);
		return off + 8;
	}

	public static byte[] byteToBytes(byte v)
	{
		return new byte[] { v };
	}

	public static byte[] shortToBytes(short v)
	{
		return new byte[] { (byte) (v >> 8), (byte) v };
	}

	public static byte[] intToBytes(int v)
	{
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	public static byte[] longToBytes(long v)
	{
		byte[] b = new byte[8];
		System.arraycopy(intToBytes((int) (v >> 32)), 0, b, 0, 4);
		System.arraycopy(intToBytes((int) v), 0, b, 4, 4);
		return b;
	}

	public static void fill(byte[] b, int off, int len, byte v)
	{
		for (int i = off; i < off + len; i++) { b[i] = v; }
	}

	/** UTF-8 bytes of s. */
	public static byte[] encodeString(String s)
	{
		try
		{
			// null encodes as an empty array.
			return nonNull(s).getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return stringToBytes(s);
		}
	}

	public static String decodeString(byte[] b)
	{
		return readStringAt(b, 0, b.length, true);
	}

	/** One byte per char (ISO-8859-1). */
	public static byte[] stringToBytes(String s)
	{
		s = nonNull(s);
		byte[] b = new byte[s.length()];
		// Chars above 0xFF keep only their low 8 bits.
		for (int i = 0; i < b.length; i++) { b[i] = (byte) s.charAt(i); }
		return b;
	}

	public static String bytesToString(byte[] b)
	{
		return bytesToString(b, 0, b.length);
	}

	public static String bytesToString(byte[] b, int off, int len)
	{
		char[] c = new char[len];
		// Each byte maps to a char from 0 to 255, never a negative one.
		for (int i = 0; i < len; i++) { c[i] = (char) (b[off + i] & 0xFF); }
		return new String(c);
	}

	public static String toHex(byte[] b)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++)
		{
			// The shift sign-extends a negative byte, and & 0xF keeps only the high nibble: 0xAB
			// gives "ab".
			sb.append("0123456789abcdef".charAt((b[i] >> 4) & 0xF)).append("0123456789abcdef".charAt(b[i] & 0xF));
		}
		return sb.toString();
	}

	/** The MD5 digest of len bytes at off. */
	public static byte[] hashBytes(byte[] b, int off, int len)
	{
		Md5Digest digest = new Md5Digest();
		digest.updateBytes(b, off, len);
		byte[] out = new byte[16];
		digest.doFinal(out, 0);
		return out;
	}

	// ---- numbers ----

	/** Integer.MIN_VALUE when s is no number. */
	public static int parseInt(String s)
	{
		try
		{
			// A null or non-numeric string lands here; a real "-2147483648" reads the same as a
			// failure.
			return Integer.parseInt(s.trim());
		}
		catch (Exception e)
		{
			return Integer.MIN_VALUE;
		}
	}

	/** Byte.MIN_VALUE when s is no byte. */
	public static byte parseByte(String s)
	{
		try
		{
			return Byte.parseByte(s.trim());
		}
		catch (Exception e)
		{
			return Byte.MIN_VALUE;
		}
	}

	/** A byte count as "123 B" or "12 KB". */
	public static String formatCount(int bytes)
	{
		// Integer division rounds down: 1023 gives "1023 B", 1536 gives "1 KB".
		return bytes < 1024 ? bytes + " B" : (bytes / 1024) + " KB";
	}

	private static String twoDigits(int v)
	{
		return (v < 10 ? "0" : "") + v;
	}

	/** Fills %dd% %mm% %yyyy% %hh% %HH% %min% %am% of pattern from the time in ms (12-hour %hh%). */
	public static String formatTime(long ms, String pattern, boolean flag)
	{
		// The fields are read in the default time zone.
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(ms));
		int hour = c.get(Calendar.HOUR_OF_DAY);
		String s = replace(pattern, "%dd%", twoDigits(c.get(Calendar.DAY_OF_MONTH)));
		s = replace(s, "%mm%", twoDigits(c.get(Calendar.MONTH) + 1));
		s = replace(s, "%yyyy%", "" + c.get(Calendar.YEAR));
		s = replace(s, "%HH%", twoDigits(hour));
		// Hours 0 and 12 both show as 12: 0:30 is 12 am, 13:00 is 1 pm.
		s = replace(s, "%hh%", "" + (hour % 12 == 0 ? 12 : hour % 12));
		s = replace(s, "%min%", twoDigits(c.get(Calendar.MINUTE)));
		return replace(s, "%am%", hour < 12 ? "am" : "pm");
	}

	/** formatTime for a time in seconds. */
	public static String formatNumber(int sec, String pattern, boolean flag)
	{
		// The long multiply keeps large second counts from overflowing int.
		return formatTime(sec * 1000L, pattern, flag);
	}

	// ---- vectors ----

	public static void appendAll(Vector dst, Vector src)
	{
		// A null src appends nothing.
		for (int i = 0; src != null && i < src.size(); i++) { dst.addElement(src.elementAt(i)); }
	}

	/** Replaces the contents of dst with those of src. */
	public static void copyInto(Vector dst, Vector src)
	{
		dst.removeAllElements();
		appendAll(dst, src);
	}

	/** Binary search on the comparator's rank, then accept on the equal ranks; -1 if none. */
	public static int binarySearch(Vector v, Object key, KeyComparator cmp, int lo, int hi, ItemMatcher matcher)
	{
		// A negative lo or hi means the start or end of the vector.
		if (lo < 0) { lo = 0; }
		if (hi < 0) { hi = v.size() - 1; }
		cmp.setKey(key);
		while (lo <= hi)
		{
			// The unsigned shift keeps lo + hi from going negative on overflow.
			int mid = (lo + hi) >>> 1;
			int r = cmp.compareToKey(v.elementAt(mid));
			// A negative result means the element sorts before the key.
			if (r < 0) { lo = mid + 1; }
			else if (r > 0) { hi = mid - 1; }
			else
			{
				int i = mid;
				// Walks back to the first element of equal rank, then tries each in turn; the
				// matcher's stop flag is ignored here.
				while (i > 0 && cmp.compareToKey(v.elementAt(i - 1)) == 0) { i--; }
				for (; i < v.size() && cmp.compareToKey(v.elementAt(i)) == 0; i++)
				{
					if (accepts(matcher, key, v.elementAt(i), new boolean[1])) { return i; }
				}
				// The rank was found but no element was accepted, so the search ends without
				// trying other ranks.
				return -1;
			}
		}
		return -1;
	}

	private static boolean accepts(ItemMatcher matcher, Object key, Object item, boolean[] stop)
	{
		matcher.setTarget(key);
		return matcher.accept(item, stop);
	}

	/** The number of elements that sort before the key: its lower-bound position. */
	public static int countMatches(Vector v, Object key, KeyComparator cmp)
	{
		cmp.setKey(key);
		int n = 0;
		for (int i = 0; i < v.size(); i++)
		{
			// Every element is checked, so the count holds even for an unsorted vector.
			if (cmp.compareToKey(v.elementAt(i)) < 0) { n++; }
		}
		return n;
	}

	/** Scans for an accepted element until the matcher sets the stop flag. */
	public static int indexOfSorted(Vector v, Object key, ItemMatcher matcher)
	{
		boolean[] stop = new boolean[1];
		// A stop set by the matcher ends the scan after the element that set it.
		for (int i = 0; i < v.size() && !stop[0]; i++)
		{
			if (accepts(matcher, key, v.elementAt(i), stop)) { return i; }
		}
		return -1;
	}

	public static int indexOfAny(Vector v, Object key, int lo, int hi, ItemMatcher matcher)
	{
		if (lo < 0) { lo = 0; }
		if (hi < 0) { hi = v.size() - 1; }
		for (int i = lo; i <= hi; i++)
		{
			if (accepts(matcher, key, v.elementAt(i), new boolean[1])) { return i; }
		}
		return -1;
	}

	/** Inserts entry after the elements of equal or lower rank and returns its index. */
	public static int findInsertPosition(Vector v, Object entry, KeyComparator cmp, boolean flag, Object extra)
	{
		cmp.setKey(entry);
		int lo = 0;
		int hi = v.size();
		while (lo < hi)
		{
			int mid = (lo + hi) >>> 1;
			// <= 0 moves past equal ranks, so equal entries keep insertion order: rank 2 into [1,
			// 2, 2, 3] goes at index 3.
			if (cmp.compareToKey(v.elementAt(mid)) <= 0) { lo = mid + 1; }
			else { hi = mid; }
		}
		v.insertElementAt(entry, lo);
		return lo;
	}

	// ---- text layout ----

	/** {lineStart, lineEnd} of the line from start: a leading break char is skipped; maxWidth < 0 breaks at '\n' only. */
	public static int[] findLineBreak(char[] chars, int start, int font, int maxWidth)
	{
		// Only one leading space or newline is skipped.
		if (start < chars.length && (chars[start] == ' ' || chars[start] == '\n')) { start++; }
		int[] state = new int[11];
		state[0] = start;
		// layoutLine reads the start from state[0] and the width from state[3], and leaves the
		// line end in state[1].
		state[3] = maxWidth < 0 ? Integer.MAX_VALUE : maxWidth;
		TextRenderer.layoutLine(chars, font, state);
		// Forces at least one char of progress, so a caller looping over lines cannot stall; a
		// line starting with '\n' may stay empty.
		if (state[1] <= start && start < chars.length && chars[start] != '\n') { state[1] = start + 1; }
		return new int[] { start, state[1] };
	}

	public static int[] wrapBounds(char[] chars, int start, int font, int maxWidth)
	{
		return findLineBreak(chars, start, font, maxWidth);
	}

	// ---- misc ----

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
		}
	}

	public static void log(int level, String text)
	{
		System.out.println(text);
	}

	public static String describe(Throwable t)
	{
		return t.toString();
	}
}
