/*
 * Checked exception with no fields, thrown by StreamCipher's encrypt and decrypt.
 */
package unnamed;

public class CipherException extends Exception {
}
