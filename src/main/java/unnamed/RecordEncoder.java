/*
 * Builds every outgoing request into a caller-supplied byte array and returns its length. Each
 * public writer calls begin first to fill the header from offset 4 on, then appends its fields
 * with the put helpers, each of which returns the next free offset, and calls end last to fill in
 * the two length fields once the size is known. All writers share the static sequence counter, so
 * every record gets the next number whatever its type. Nothing checks the buffer's size; a buffer
 * too small for the record throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * Writers of every record the client sends. Each writes from buf[0] and returns the length.
 * Layout, all big-endian: u32 total length, "eq63", 7, u8 request code, u32 length from offset 4
 * to the end, i32 sequence number, u8 key flags (bit 0: 32-byte session key follows, bit 1:
 * 8-byte auth key follows), the keys, then the fields. A str is a u16 length and UTF-8 bytes, a
 * strs is a u16 count and that many str.
 */
public class RecordEncoder {
	/**
	 * Incremented before use, so the first record sent carries 1; as an int it wraps to negative
	 * after Integer.MAX_VALUE.
	 */
	private static int seq = 0;

	/**
	 * Leaves offsets 0-3 and 10-13 for end. sessionKey must hold at least 32 bytes and auth at
	 * least 8, or arraycopy throws. It returns 19 with no keys, 51 with the session key only, 27
	 * with auth only, and 59 with both.
	 */
	private static int begin(byte[] buf, int code, byte[] sessionKey, byte[] auth) {
		buf[4] = 'e';
		buf[5] = 'q';
		buf[6] = '6';
		buf[7] = '3';
		buf[8] = 7;
		buf[9] = (byte) code;
		// The sequence number goes at 14, after the four bytes at 10 that end fills; putInt
		// returns 18, where the flags byte goes.
		int pos = putInt(buf, 14, ++seq);
		buf[pos++] = (byte) ((sessionKey != null ? 1 : 0) | (auth != null ? 2 : 0));
		if (sessionKey != null) {
			System.arraycopy(sessionKey, 0, buf, pos, 32);
			pos += 32;
		}
		if (auth != null) {
			System.arraycopy(auth, 0, buf, pos, 8);
			pos += 8;
		}
		return pos;
	}

	private static int end(byte[] buf, int pos) {
		// For a header with no keys and no fields, pos is 19, so the total is 19 and the length
		// from offset 4 is 15.
		putInt(buf, 0, pos);
		putInt(buf, 10, pos - 4);
		return pos;
	}

	/**
	 * Writes the high byte first, so 258 becomes 0, 0, 1, 2.
	 */
	private static int putInt(byte[] buf, int pos, int v) {
		buf[pos] = (byte) (v >> 24);
		buf[pos + 1] = (byte) (v >> 16);
		buf[pos + 2] = (byte) (v >> 8);
		buf[pos + 3] = (byte) v;
		return pos + 4;
	}

	/**
	 * Only the low 16 bits are kept, so lengths and counts written here must stay below 65536.
	 */
	private static int putShort(byte[] buf, int pos, int v) {
		buf[pos] = (byte) (v >> 8);
		buf[pos + 1] = (byte) v;
		return pos + 2;
	}

	private static int putBytes(byte[] buf, int pos, byte[] b) {
		// A null array is written as a zero length with no bytes.
		if (b == null) {
			b = new byte[0];
		}
		pos = putShort(buf, pos, b.length);
		System.arraycopy(b, 0, buf, pos, b.length);
		return pos + b.length;
	}

	private static int putStr(byte[] buf, int pos, String s) {
		byte[] b = null;
		try {
			// A null string also ends as an empty str through putBytes; UTF-8 is required on Java
			// ME, and the default charset is only the fallback.
			b = s == null ? null : s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			b = s.getBytes();
		}
		return putBytes(buf, pos, b);
	}

	private static int putStrs(byte[] buf, int pos, Vector v) {
		// Every element must be a String, or the cast throws.
		pos = putShort(buf, pos, v.size());
		for (int i = 0; i < v.size(); i++) {
			pos = putStr(buf, pos, (String) v.elementAt(i));
		}
		return pos;
	}

	/**
	 * Only the first count entries of the array are written, so count may be less than a.length
	 * but not more.
	 */
	private static int putStrs(byte[] buf, int pos, String[] a, int count) {
		pos = putShort(buf, pos, count);
		for (int i = 0; i < count; i++) {
			pos = putStr(buf, pos, a[i]);
		}
		return pos;
	}

	/**
	 * Shared by request codes 106 and 108, which have the same body: the service byte, then the
	 * account str.
	 */
	private static int putCode(byte[] buf, byte service, String acct, byte[] sk, byte[] auth, int code) {
		int pos = begin(buf, code, sk, auth);
		buf[pos++] = service;
		return end(buf, putStr(buf, pos, acct));
	}

	public static int writeBlockSimple(byte[] buf, byte[] user, byte[] auth) {
		return end(buf, putBytes(buf, begin(buf, 101, null, auth), user));
	}

	public static int writeBlockWithOptional(byte[] buf, byte[] sk, byte[] auth, byte[] clientVersion) {
		return end(buf, putBytes(buf, begin(buf, 102, sk, auth), clientVersion));
	}

	/**
	 * kind is written before mode, the reverse of the parameter order.
	 */
	public static int writeStatusRecord(byte[] buf, byte[] sk, byte mode, byte kind, byte[] auth, int value) {
		int pos = begin(buf, 103, sk, auth);
		buf[pos++] = kind;
		buf[pos++] = mode;
		return end(buf, putInt(buf, pos, value));
	}

	public static int writeStringRecord(byte[] buf, byte[] sk, byte[] key, String value, byte[] auth) {
		int pos = putBytes(buf, begin(buf, 104, sk, auth), key);
		return end(buf, putStr(buf, pos, value));
	}

	public static int writeSignedNamesRecord(byte[] buf, byte[] sk, byte service, String acct, byte type, byte[] auth) {
		int pos = begin(buf, 105, sk, auth);
		buf[pos++] = service;
		pos = putStr(buf, pos, acct);
		buf[pos++] = type;
		return end(buf, pos);
	}

	public static int writeStringByteRecord(byte[] buf, byte[] sk, byte service, String acct, byte[] auth) {
		return putCode(buf, service, acct, sk, auth, 106);
	}

	public static int writeTypedInfoRecord(byte[] buf, byte[] sk, byte cmd, byte[] auth, Account account) {
		int pos = begin(buf, 107, sk, auth);
		buf[pos++] = cmd;
		buf[pos++] = account.serviceType;
		pos = putStr(buf, pos, account.info.name);
		buf[pos++] = account.info.type;
		return end(buf, pos);
	}

	public static int writeStringByteAltRecord(byte[] buf, byte[] sk, byte service, String acct, byte[] auth) {
		return putCode(buf, service, acct, sk, auth, 108);
	}

	/**
	 * Writes the contacts at indexes from up to, but not including, to. For example, from 10 and
	 * to 15 gives a count of 5. Each entry starts with the byte 1 and repeats dir, followed by
	 * seven strs and the level as an i32.
	 */
	public static int writeParamRangeRecord(byte[] buf, byte[] sk, Vector list, int from, int to, byte[] auth, byte dir, byte last) {
		int pos = begin(buf, 109, sk, auth);
		buf[pos++] = dir;
		buf[pos++] = last;
		pos = putShort(buf, pos, to - from);
		for (int i = from; i < to; i++) {
			PhoneContact c = (PhoneContact) list.elementAt(i);
			buf[pos++] = 1;
			buf[pos++] = dir;
			pos = putStr(buf, pos, c.name);
			pos = putStr(buf, pos, c.getDisplayName());
			pos = putStr(buf, pos, c.getFirstName());
			pos = putStr(buf, pos, c.getLastName());
			pos = putStr(buf, pos, c.getPhoneNumber());
			pos = putStr(buf, pos, c.getSecondNumber());
			pos = putStr(buf, pos, c.getThirdNumber());
			pos = putInt(buf, pos, c.getLevel());
		}
		return end(buf, pos);
	}

	public static int writeVectorFlagsRecord(byte[] buf, byte[] sk, Vector numbers, short pktNo, boolean last, byte[] auth) {
		// The packet number goes first as a u16, then 1 or 0 for the last packet, then the
		// numbers.
		int pos = putShort(buf, begin(buf, 110, sk, auth), pktNo);
		buf[pos++] = (byte) (last ? 1 : 0);
		return end(buf, putStrs(buf, pos, numbers));
	}

	public static int writeTwoStringsRecord(byte[] buf, byte[] sk, byte service, String acct, String buddy, byte[] auth, byte kind) {
		int pos = begin(buf, 111, sk, auth);
		buf[pos++] = service;
		pos = putStr(buf, putStr(buf, pos, acct), buddy);
		buf[pos++] = kind;
		return end(buf, pos);
	}

	public static int writeStringTwoByteRecord(byte[] buf, byte[] sk, byte session, String target, byte type, byte[] auth) {
		int pos = begin(buf, 112, sk, auth);
		buf[pos++] = session;
		pos = putStr(buf, pos, target);
		buf[pos++] = type;
		return end(buf, pos);
	}

	public static int writeStringPairRecord(byte[] buf, byte[] sk, String name, String text, byte[] auth, byte kind) {
		int pos = putStr(buf, putStr(buf, begin(buf, 113, sk, auth), name), text);
		buf[pos++] = kind;
		return end(buf, pos);
	}

	public static int writeVectorReversedRecord(byte[] sk, Vector ids, byte[] auth, byte[] buf, byte mode) {
		// Unlike the other writers, this one takes the buffer as its third argument; the ids are
		// written in vector order.
		int pos = begin(buf, 114, sk, auth);
		buf[pos++] = mode;
		return end(buf, putStrs(buf, pos, ids));
	}

	public static int writeRangeAndFlagRecord(byte[] buf, byte[] sk, byte[] auth, int first, int second, boolean flag) {
		int pos = putInt(buf, putInt(buf, begin(buf, 115, sk, auth), first), second);
		buf[pos++] = (byte) (flag ? 1 : 0);
		return end(buf, pos);
	}

	/**
	 * The header byte is the request code: 0x3C without a message, 0x37 with one.
	 */
	public static int writeStringArrayRecord(byte[] buf, byte[] sk, String myName, byte header, String[] ids, String msg, byte[] auth) {
		// header goes into the request-code byte, in place of a fixed code. The sender's name, the
		// ids and the message follow, with a null message written as an empty str.
		int pos = putStr(buf, begin(buf, header, sk, auth), myName);
		pos = putStrs(buf, pos, ids, ids.length);
		return end(buf, putStr(buf, pos, msg == null ? "" : msg));
	}

	public static int writeNamedStringRecord(byte[] buf, byte[] sk, byte[] auth, String key) {
		return end(buf, putStr(buf, begin(buf, 116, sk, auth), key));
	}

	public static int writeExtensionRecord(byte[] buf, byte[] sk, byte chatId, int msgId, String text, String label,
			int value, boolean flag, byte service, String acct, byte[] auth) {
		int pos = begin(buf, 117, sk, auth);
		buf[pos++] = chatId;
		// Only the low 16 bits of msgId are sent.
		pos = putShort(buf, pos, msgId);
		pos = putStr(buf, putStr(buf, pos, text), label);
		pos = putInt(buf, pos, value);
		buf[pos++] = (byte) (flag ? 1 : 0);
		buf[pos++] = service;
		return end(buf, putStr(buf, pos, acct));
	}

	public static int writeByteRecord(byte[] buf, byte[] sk, byte chatId, byte[] auth) {
		int pos = begin(buf, 118, sk, auth);
		buf[pos++] = chatId;
		return end(buf, pos);
	}

	/**
	 * Only the first count addresses go out; the count goes before them as a u16.
	 */
	public static int writeInviteRecord(byte[] buf, byte[] sk, String[] addrs, int count, byte chatId, byte service, String acct, byte[] auth) {
		int pos = begin(buf, 119, sk, auth);
		buf[pos++] = chatId;
		buf[pos++] = service;
		pos = putStr(buf, pos, acct);
		return end(buf, putStrs(buf, pos, addrs, count));
	}

	public static int writeQueryRecord(byte[] buf, byte[] sk, byte[] auth, String text) {
		return end(buf, putStr(buf, begin(buf, 120, sk, auth), text));
	}
}
