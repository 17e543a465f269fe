// Stand-in for the program's server, which can't be had: builds one server-to-client packet as
// the client's MessageParser reads it (length, "eq63", type 7, code, 4 unused bytes, sequence,
// body, padded with zero bytes to a multiple of 16).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

final class Packet {
    private static int sequence;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private final int code;

    Packet(int code) {
        this.code = code;
    }

    Packet u8(int v) {
        body.write(v);
        return this;
    }

    Packet i16(int v) {
        return u8(v >> 8).u8(v);
    }

    Packet i32(int v) {
        return i16(v >> 16).i16(v);
    }

    Packet raw(byte[] b) {
        body.write(b, 0, b.length);
        return this;
    }

    /** u8 length and the text (UTF-8 for human text, ISO-8859-1 for ids); at most 127 bytes. */
    Packet s8(String s, boolean utf8) {
        byte[] b = bytes(s, utf8);
        int n = Math.min(b.length, 127);
        u8(n);
        body.write(b, 0, n);
        return this;
    }

    /** u16 length and the UTF-8 text. */
    Packet s16(String s) {
        byte[] b = bytes(s, true);
        i16(b.length);
        return raw(b);
    }

    /** Tag 21 and a tagged address "name<kind:address>". */
    Packet tagged(String name, int kind, String address) {
        return u8(21).s8(tag(name, kind, address), true);
    }

    static String tag(String name, int kind, String address) {
        String n = name.replace(">", "&gt;").replace("<", "&lt;").replace(":", "&#58;");
        return n + "<" + kind + ":" + address + ">";
    }

    byte[] toBytes() {
        byte[] b = body.toByteArray();
        int len = 18 + b.length;
        byte[] out = new byte[(len + 15) / 16 * 16];
        int seq;
        synchronized (Packet.class) {
            seq = ++sequence;
        }
        put32(out, 0, len);
        out[4] = 'e';
        out[5] = 'q';
        out[6] = '6';
        out[7] = '3';
        out[8] = 7;
        out[9] = (byte) code;
        put32(out, 14, seq);
        System.arraycopy(b, 0, out, 18, b.length);
        return out;
    }

    static void put32(byte[] b, int at, int v) {
        b[at] = (byte) (v >> 24);
        b[at + 1] = (byte) (v >> 16);
        b[at + 2] = (byte) (v >> 8);
        b[at + 3] = (byte) v;
    }

    static byte[] bytes(String s, boolean utf8) {
        try {
            return (s == null ? "" : s).getBytes(utf8 ? "UTF-8" : "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
