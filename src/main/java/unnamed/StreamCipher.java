/*
 * Encrypts and decrypts whole byte arrays with one fixed key, using a CBC-mode block cipher behind
 * a buffering wrapper. Each call reinitialises the shared cipher for its direction, then runs
 * processBytes. The methods are synchronized because that one cipher holds state from init through
 * doFinal.
 */
package unnamed;

public class StreamCipher {
	private BufferedCipher cipher;
	private ByteBlock keyParam;

	public StreamCipher(byte[] key) {
		cipher = new BufferedCipher(new CbcCipher(new BlockEngine()));
		keyParam = new ByteBlock(key);
	}

	private byte[] processBytes(byte[] input) throws CipherException {
		// Output is sized by the cipher's estimate, then trimmed to the bytes actually produced.
		int outLength = this.cipher.getOutputSize(input.length);
		byte[] output = new byte[outLength];
		int processed = this.cipher.processBytes(input, 0, input.length,
				output, 0);
		int total = processed + this.cipher.doFinal(output, processed);
		if (total < outLength) {
			byte[] trimmed = new byte[total];
			System.arraycopy(output, 0, trimmed, 0, total);
			output = trimmed;
		}
		return output;
	}

	public synchronized byte[] encrypt(byte[] input) throws CipherException {
		if (input == null || input.length == 0) {
			return new byte[0];
		}
		this.cipher.init(true, this.keyParam);
		return processBytes(input);
	}

	public synchronized byte[] decrypt(byte[] input) throws CipherException {
		if (input == null || input.length == 0) {
			return new byte[0];
		}
		this.cipher.init(false, this.keyParam);
		return processBytes(input);
	}
}
