// Stand-in for the program's server, which can't be had: the hashes, cipher and random values
// that the client's sign-in and transports expect (MD5 hex, AES-CBC with a zero IV, no padding).
package stubs.server;

import java.security.MessageDigest;
import java.security.SecureRandom;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Crypto {
    static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private Crypto() {
    }

    /** Lower-case hex of the MD5 of the ASCII bytes, as the client's toHex(hashBytes(...)). */
    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                b.append(Character.forDigit((d[i] >> 4) & 15, 16)).append(Character.forDigit(d[i] & 15, 16));
            }
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String randomText(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(ALNUM.charAt(RANDOM.nextInt(ALNUM.length())));
        }
        return b.toString();
    }

    /** AES-CBC, IV of 16 zero bytes, no padding; a trailing partial block is dropped as the client does. */
    static byte[] aes(boolean encrypt, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(new byte[16]));
            return c.doFinal(data, 0, data.length - data.length % 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
