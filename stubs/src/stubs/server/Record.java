// Stand-in for the program's server, which can't be had: reads one client record as the
// client's RecordEncoder writes it, after the transport dropped its first 4 bytes: "eq63", 7,
// request code, u32 length from "eq63" on, i32 sequence, key flags (bit 0: 32-byte session key,
// bit 1: 8-byte auth key), the keys, then the fields (big-endian; str = u16 length + UTF-8).
package stubs.server;

import java.io.UnsupportedEncodingException;

final class Record {
    final int code;
    byte[] sessionKey;
    private final byte[] data;
    private final int end;
    private int pos;

    Record(byte[] plain) {
        data = plain;
        if (plain.length < 15 || plain[0] != 'e' || plain[1] != 'q' || plain[2] != '6' || plain[3] != '3') {
            code = -1;
            end = 0;
            return;
        }
        code = plain[5] & 0xFF;
        pos = 6;
        int length = i32();
        end = Math.min(plain.length, length);
        pos = 14;
        int keys = u8();
        if ((keys & 1) != 0) {
            sessionKey = new byte[32];
            System.arraycopy(plain, pos, sessionKey, 0, 32);
            pos += 32;
        }
        if ((keys & 2) != 0) {
            pos += 8;
        }
    }

    boolean more() {
        return pos < end;
    }

    int u8() {
        return data[pos++] & 0xFF;
    }

    int u16() {
        return (u8() << 8) | u8();
    }

    int i32() {
        return (u16() << 16) | u16();
    }

    String str() {
        int n = u16();
        try {
            return new String(data, (pos += n) - n, n, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    String[] strs() {
        String[] s = new String[u16()];
        for (int i = 0; i < s.length; i++) {
            s[i] = str();
        }
        return s;
    }
}
