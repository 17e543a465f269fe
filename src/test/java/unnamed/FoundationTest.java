/*
 * Checks helpers that need no emulator. Messages reads an id file from a resource folder set by
 * reflection, and DeviceProfile's letter-to-key mapping is checked for a through z. StreamCipher
 * is compared with a fixed first block and with the JDK's AES/CBC/NoPadding under a zero IV.
 * Md5Digest and Base64Codec are run over the test vectors of their RFCs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Messages' id files, the AES chain behind StreamCipher, Md5Digest and Base64Codec. */
public class FoundationTest {

    /**
     * Reads two hex digits per byte; for example "0a1f" gives the bytes 10 and 31. A trailing odd
     * digit is dropped by the division.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void messagesReadAnIdFile() throws Exception {
        // points Messages at src/test/resources/foundation-ids/resources/messages.properties
        Field basePath = Messages.class.getDeclaredField("basePath");
        basePath.setAccessible(true);
        basePath.set(null, "/foundation-ids");
        try {
            // the file starts with a byte-order mark, the character that readLines skips
            assertEquals("first", Messages.getMessage(9101));
            assertEquals("line one\nline two", Messages.getMessage(9102));
            assertEquals(" padded ", Messages.getMessage(9103));
            assertEquals("a\tb", Messages.getMessage(9104));
            // An id that is missing from the file comes back as its number in brackets followed by
            // "not found".
            assertEquals("[9199] not found", Messages.getMessage(9199));
        } finally {
            basePath.set(null, "");
        }
    }

    @Test
    public void everyLetterIsOnTheKeyThatCarriesIt() {
        for (char c = 'a'; c <= 'z'; c++) {
            // Maps the letter to its key, then takes that key's characters in lower case.
            String keyChars = new String(DeviceProfile.getKeyChars(DeviceProfile.mapKeyToDigit(c))).toLowerCase();
            // The test uses > 0 and not >= 0, so the letter must appear after the first character
            // of the key's list.
            assertTrue(c + " on " + keyChars, keyChars.indexOf(c) > 0);
        }
    }

    @Test
    public void streamCipherIsAes256CbcWithZeroIv() throws Exception {
        byte[] key = hex("000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f");
        byte[] plain = hex("00112233445566778899aabbccddeeff" + "000102030405060708090a0b0c0d0e0f");
        // Encrypts two full blocks, so both the first block and the chaining into the second are
        // checked.
        byte[] enc = new StreamCipher(key).encrypt(plain);
        // FIPS-197 C.3: with a zero IV the first CBC block is the plain AES-256 block
        assertArrayEquals(hex("8ea2b7ca516745bfeafc49904b496089"), java.util.Arrays.copyOf(enc, 16));
        // The JDK cipher with a 16-byte zero IV and no padding must give the same bytes for both
        // blocks.
        Cipher jce = Cipher.getInstance("AES/CBC/NoPadding");
        jce.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        assertArrayEquals(jce.doFinal(plain), enc);
        // Decrypting with a fresh cipher under the same key restores the plain bytes.
        assertArrayEquals(plain, new StreamCipher(key).decrypt(enc));
        // a trailing partial block is dropped: callers pad
        assertEquals(16, new StreamCipher(key).encrypt(new byte[20]).length);
    }

    @Test
    public void md5MatchesRfc1321() {
        String[][] vectors = {
            { "", "d41d8cd98f00b204e9800998ecf8427e" },
            { "abc", "900150983cd24fb0d6963f7d28e17f72" },
            { "message digest", "f96b697d7cb7938d525a2f31aaf161d0" },
            { "12345678901234567890123456789012345678901234567890123456789012345678901234567890",
              "57edf4a22be3c955ac49da2e2107b67a" },
        };
        // One digest is reused for every vector, so doFinal must leave it ready for the next
        // input.
        Md5Digest md5 = new Md5Digest();
        for (int i = 0; i < vectors.length; i++) {
            byte[] in = vectors[i][0].getBytes();
            byte[] out = new byte[16];
            md5.updateBytes(in, 0, in.length);
            md5.doFinal(out, 0);
            assertArrayEquals(vectors[i][0], hex(vectors[i][1]), out);
        }
    }

    @Test
    public void base64MatchesRfc4648() {
        // The inputs cover lengths 0 to 6, so the padding with two "=", one "=" and none is each
        // checked.
        String[] plain = { "", "f", "fo", "foo", "foob", "fooba", "foobar" };
        String[] coded = { "", "Zg==", "Zm8=", "Zm9v", "Zm9vYg==", "Zm9vYmE=", "Zm9vYmFy" };
        // Each pair is checked both ways, encoding and decoding.
        for (int i = 0; i < plain.length; i++) {
            assertEquals(coded[i], Base64Codec.encode(plain[i].getBytes()));
            assertEquals(plain[i], new String(Base64Codec.decode(coded[i])));
        }
    }
}
