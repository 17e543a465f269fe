/*
 * Converts bytes to standard Base64 text with '=' padding, and back again. encodeInto packs every
 * 3 bytes into four 6-bit indices into ALPHABET, and decodeInto rebuilds bytes from 4-character
 * blocks through decodeChar.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Codec {
    public static final char[] ALPHABET = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encode(byte[] data) {
        StringBuffer sb = encodeInto(data, 0, data.length, null);
        return sb.toString();
    }

    /**
     * Appends to a given sb, so several ranges can share one buffer. A new buffer is sized at 1.5
     * times the whole array.
     */
    public static StringBuffer encodeInto(byte[] data, int offset, int len, StringBuffer sb) {
        if (sb == null) {
            sb = new StringBuffer(data.length * 3 / 2);
        }
        
        int i;
        // After the loop, i is offset+len, offset+len-2 or offset+len-1, and that picks the
        // padding below. With len 5, the loop ends at i 3: it gives 4 chars, then 3 more and one
        // '='.
        int blockLimit = offset + len - 3;
        int idx = offset;
        
        // Encode 3-byte blocks (3 bytes raw -> 4 chars encoded)
        for (i = idx; i <= blockLimit; i += 3) {
            // Three unsigned bytes form 24 bits. "Man" (0x4D 0x61 0x6E) gives indices 19, 22, 5
            // and 46, which is "TWFu".
            int bits = (data[i] & 255) << 16 | (data[i + 1] & 255) << 8 | data[i + 2] & 255;
            sb.append(ALPHABET[bits >> 18 & 63]);
            sb.append(ALPHABET[bits >> 12 & 63]);
            sb.append(ALPHABET[bits >> 6 & 63]);
            sb.append(ALPHABET[bits & 63]);
        }
        
        // Handle padding (1 byte remaining -> '==', 2 bytes remaining -> '=')
        if (i == offset + len - 2) {
            int bits = (data[i] & 255) << 16 | (data[i + 1] & 255) << 8;
            sb.append(ALPHABET[bits >> 18 & 63]);
            sb.append(ALPHABET[bits >> 12 & 63]);
            sb.append(ALPHABET[bits >> 6 & 63]);
            sb.append("=");
        } else if (i == offset + len - 1) {
            int bits = (data[i] & 255) << 16;
            sb.append(ALPHABET[bits >> 18 & 63]);
            sb.append(ALPHABET[bits >> 12 & 63]);
            sb.append("==");
        }

        return sb;
    }

    /**
     * Any character outside the alphabet, '=' included, yields 0, so padding adds no bits.
     */
    public static int decodeChar(char c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 65;
        }
        if (c >= 'a' && c <= 'z') {
            return c - 97 + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - 48 + 26 + 26;
        }
        else {
            switch (c) {
                case '+':
                    return 62;
                case '/':
                    return 63;
                default:
                    return 0;
            }
        }
    }

    public static byte[] decode(String str) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // decodeInto declares IOException. If it is thrown, the bytes written so far are returned.
        try {
            decodeInto(str, out);
        } catch (IOException e) {
            // Ignore error, return what we have so far
        }
        return out.toByteArray();
    }

    public static void decodeInto(String str, OutputStream out) throws IOException {
        int i = 0;
        int length = str.length();
        
        while (true) {
            // Skip whitespace
            while (i < length && str.charAt(i) <= 32) {
                i++;
            }
            
            // Characters up to space are skipped only between blocks. Each block must be four
            // unbroken characters.
            if (i == length) {
                return;
            }

            // Decode 4-char block (4 chars encoded -> 3 bytes raw)
            int bits = (decodeChar(str.charAt(i)) << 18) + 
                       (decodeChar(str.charAt(i + 1)) << 12) + 
                       (decodeChar(str.charAt(i + 2)) << 6) + 
                       decodeChar(str.charAt(i + 3));

            // For "TWE=" this writes 77 ('M'), then 97 ('a'). The final '=' stops before a third
            // byte, and any text after padding is ignored.
            out.write((bits >> 16) & 255);
            
            if (str.charAt(i + 2) == '=') {
                return;
            }
            
            out.write((bits >> 8) & 255);
            
            if (str.charAt(i + 3) == '=') {
                return;
            }
            
            out.write(bits & 255);
            
            i += 4;
        }
    }
}
