/*
 * Computes an MD5 digest. processBlock takes input four bytes at a time, packs each group
 * little-endian into a 16-word buffer and runs compress once the buffer is full. compress mixes
 * the buffer into the four chaining registers through MD5's four 16-step rounds, then clears the
 * buffer for the next block. processLength puts the 64-bit length in the last two words,
 * compressing first if they are taken. doFinal runs the inherited finish step, writes the
 * registers out as 16 bytes and resets, so one instance can hash message after message.
 */
package unnamed;

public class Md5Digest extends BlockDigest {
	/**
	 * Chaining registers A to D: they carry the hash state from block to block and hold the digest
	 * after the last block.
	 */
	private int regA;
	private int regB;
	private int regC;
	private int regD;
	/**
	 * Current block as sixteen 32-bit words; wordCount, from 0 to 16, says how many are filled,
	 * and compress and reset zero both.
	 */
	private int[] words = new int[16];
	private int wordCount;

	public Md5Digest() {
		reset();
	}

	public int getBlockLength() {
		return 16;
	}

	/**
	 * Adds one word built from in[inOff..inOff+3], least significant byte first: bytes 01 02 03 04
	 * become 0x04030201. The & 0xFF masks stop negative bytes from sign-extending over the higher
	 * bytes. At least four bytes must remain from inOff, or the array access throws.
	 */
	public void processBlock(byte[] in, int inOff) {
		words[this.wordCount++] = ((in[inOff] & 0xFF)
				| ((in[(inOff + 1)] & 0xFF) << 8)
				| ((in[(inOff + 2)] & 0xFF) << 16) | ((in[(inOff + 3)] & 0xFF) << 24));
		// Sixteen words make a full block, and compressing it also empties the buffer.
		if (this.wordCount == 16) {
			compress();
		}
	}

	public void processLength(long length) {
		// If word 14 is already taken, the length does not fit, so the partly filled block is
		// compressed first and the length goes into a fresh, zeroed block.
		if (this.wordCount > 14) {
			compress();
		}
		// The int cast keeps the low 32 bits, and the unsigned shift on the next line supplies the
		// high 32, so the length is stored low word first.
		this.words[14] = ((int) (length & 0xFFFFFFFF));
		this.words[15] = ((int) (length >>> 32));
	}

	/**
	 * Writes value least significant byte first, the byte order MD5 uses for its output.
	 */
	private void writeWordLE(int value, byte[] out, int off) {
		out[off] = ((byte) value);
		out[(off + 1)] = ((byte) (value >>> 8));
		out[(off + 2)] = ((byte) (value >>> 16));
		out[(off + 3)] = ((byte) (value >>> 24));
	}

	/**
	 * Writes A, B, C and D as 16 little-endian bytes at out[outOff..outOff+15], then resets so the
	 * next message starts clean, and returns the number of bytes written, 16.
	 */
	public int doFinal(byte[] out, int outOff) {
		finish();
		writeWordLE(this.regA, out, outOff);
		writeWordLE(this.regB, out, outOff + 4);
		writeWordLE(this.regC, out, outOff + 8);
		writeWordLE(this.regD, out, outOff + 12);
		reset();
		return 16;
	}

	public void reset() {
		// Resets the inherited state first, then loads MD5's standard initial chaining values and
		// zeroes the word buffer.
		super.reset();
		this.regA = 1732584193;
		this.regB = -271733879;
		this.regC = -1732584194;
		this.regD = 271733878;
		this.wordCount = 0;
		for (int index = 0; index != this.words.length; index++) {
			this.words[index] = 0;
		}
	}

	/**
	 * Rotates x left by n bits. >>> binds looser than -, so the right shift is by 32 - n; for
	 * example, rotateLeft(0x80000001, 1) is 0x00000003.
	 */
	private int rotateLeft(int x, int n) {
		return x << n | x >>> 32 - n;
	}

	/**
	 * Bitwise choice: where x has a 1 the bit comes from y, elsewhere from z; x ^ 0xFFFFFFFF is
	 * the complement of x.
	 */
	private int funcF(int x, int y, int z) {
		return x & y | (x ^ 0xFFFFFFFF) & z;
	}

	/**
	 * Choice steered by z: bits of x where z is 1, bits of y where z is 0.
	 */
	private int funcG(int x, int y, int z) {
		return x & z | y & (z ^ 0xFFFFFFFF);
	}

	/**
	 * Bitwise parity of the three inputs.
	 */
	private int funcH(int x, int y, int z) {
		return x ^ y ^ z;
	}

	/**
	 * y XOR (x OR NOT z), the nonlinear function of the fourth round.
	 */
	private int funcI(int x, int y, int z) {
		return y ^ (x | (z ^ 0xFFFFFFFF));
	}

	/**
	 * Runs the four rounds on a copy of the registers, then adds the result back into them. Every
	 * sum wraps modulo 2^32 through Java int overflow, which MD5 depends on. All 16 words are
	 * read, so unused ones must be zero; reset and the previous compress ensure that.
	 */
	public void compress() {
		int stateA = this.regA;
		int stateB = this.regB;
		int stateC = this.regC;
		int stateD = this.regD;

		// Round 1: each step computes a = b + rotateLeft(a + F(b, c, d) + word + constant, s), and
		// the register it updates cycles A, D, C, B. Words are taken in order 0 to 15, and the
		// shifts cycle 7, 12, 17, 22.
		stateA = rotateLeft(
				stateA + funcF(stateB, stateC, stateD) + this.words[0]
						+ -680876936, 7)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcF(stateA, stateB, stateC) + this.words[1]
						+ -389564586, 12)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcF(stateD, stateA, stateB) + this.words[2]
						+ 606105819, 17)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcF(stateC, stateD, stateA) + this.words[3]
						+ -1044525330, 22)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcF(stateB, stateC, stateD) + this.words[4]
						+ -176418897, 7)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcF(stateA, stateB, stateC) + this.words[5]
						+ 1200080426, 12)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcF(stateD, stateA, stateB) + this.words[6]
						+ -1473231341, 17)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcF(stateC, stateD, stateA) + this.words[7]
						+ -45705983, 22)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcF(stateB, stateC, stateD) + this.words[8]
						+ 1770035416, 7)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcF(stateA, stateB, stateC) + this.words[9]
						+ -1958414417, 12)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcF(stateD, stateA, stateB) + this.words[10]
						+ -42063, 17)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcF(stateC, stateD, stateA) + this.words[11]
						+ -1990404162, 22)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcF(stateB, stateC, stateD) + this.words[12]
						+ 1804603682, 7)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcF(stateA, stateB, stateC) + this.words[13]
						+ -40341101, 12)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcF(stateD, stateA, stateB) + this.words[14]
						+ -1502002290, 17)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcF(stateC, stateD, stateA) + this.words[15]
						+ 1236535329, 22)
				+ stateC;

		// Round 2 uses G and takes word (1 + 5i) mod 16 at step i, giving 1, 6, 11, 0 and so on;
		// the shifts cycle 5, 9, 14, 20.
		stateA = rotateLeft(
				stateA + funcG(stateB, stateC, stateD) + this.words[1]
						+ -165796510, 5)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcG(stateA, stateB, stateC) + this.words[6]
						+ -1069501632, 9)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcG(stateD, stateA, stateB) + this.words[11]
						+ 643717713, 14)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcG(stateC, stateD, stateA) + this.words[0]
						+ -373897302, 20)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcG(stateB, stateC, stateD) + this.words[5]
						+ -701558691, 5)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcG(stateA, stateB, stateC) + this.words[10]
						+ 38016083, 9)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcG(stateD, stateA, stateB) + this.words[15]
						+ -660478335, 14)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcG(stateC, stateD, stateA) + this.words[4]
						+ -405537848, 20)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcG(stateB, stateC, stateD) + this.words[9]
						+ 568446438, 5)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcG(stateA, stateB, stateC) + this.words[14]
						+ -1019803690, 9)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcG(stateD, stateA, stateB) + this.words[3]
						+ -187363961, 14)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcG(stateC, stateD, stateA) + this.words[8]
						+ 1163531501, 20)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcG(stateB, stateC, stateD) + this.words[13]
						+ -1444681467, 5)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcG(stateA, stateB, stateC) + this.words[2]
						+ -51403784, 9)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcG(stateD, stateA, stateB) + this.words[7]
						+ 1735328473, 14)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcG(stateC, stateD, stateA) + this.words[12]
						+ -1926607734, 20)
				+ stateC;

		// Round 3 uses H and takes word (5 + 3i) mod 16, giving 5, 8, 11, 14 and so on; the shifts
		// cycle 4, 11, 16, 23.
		stateA = rotateLeft(
				stateA + funcH(stateB, stateC, stateD) + this.words[5]
						+ -378558, 4)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcH(stateA, stateB, stateC) + this.words[8]
						+ -2022574463, 11)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcH(stateD, stateA, stateB) + this.words[11]
						+ 1839030562, 16)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcH(stateC, stateD, stateA) + this.words[14]
						+ -35309556, 23)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcH(stateB, stateC, stateD) + this.words[1]
						+ -1530992060, 4)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcH(stateA, stateB, stateC) + this.words[4]
						+ 1272893353, 11)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcH(stateD, stateA, stateB) + this.words[7]
						+ -155497632, 16)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcH(stateC, stateD, stateA) + this.words[10]
						+ -1094730640, 23)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcH(stateB, stateC, stateD) + this.words[13]
						+ 681279174, 4)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcH(stateA, stateB, stateC) + this.words[0]
						+ -358537222, 11)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcH(stateD, stateA, stateB) + this.words[3]
						+ -722521979, 16)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcH(stateC, stateD, stateA) + this.words[6]
						+ 76029189, 23)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcH(stateB, stateC, stateD) + this.words[9]
						+ -640364487, 4)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcH(stateA, stateB, stateC) + this.words[12]
						+ -421815835, 11)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcH(stateD, stateA, stateB) + this.words[15]
						+ 530742520, 16)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcH(stateC, stateD, stateA) + this.words[2]
						+ -995338651, 23)
				+ stateC;

		stateA = rotateLeft(
				stateA + funcI(stateB, stateC, stateD) + this.words[0]
						+ -198630844, 6)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcI(stateA, stateB, stateC) + this.words[7]
						+ 1126891415, 10)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcI(stateD, stateA, stateB) + this.words[14]
						+ -1416354905, 15)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcI(stateC, stateD, stateA) + this.words[5]
						+ -57434055, 21)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcI(stateB, stateC, stateD) + this.words[12]
						+ 1700485571, 6)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcI(stateA, stateB, stateC) + this.words[3]
						+ -1894986606, 10)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcI(stateD, stateA, stateB) + this.words[10]
						+ -1051523, 15)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcI(stateC, stateD, stateA) + this.words[1]
						+ -2054922799, 21)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcI(stateB, stateC, stateD) + this.words[8]
						+ 1873313359, 6)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcI(stateA, stateB, stateC) + this.words[15]
						+ -30611744, 10)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcI(stateD, stateA, stateB) + this.words[6]
						+ -1560198380, 15)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcI(stateC, stateD, stateA) + this.words[13]
						+ 1309151649, 21)
				+ stateC;
		stateA = rotateLeft(
				stateA + funcI(stateB, stateC, stateD) + this.words[4]
						+ -145523070, 6)
				+ stateB;
		stateD = rotateLeft(
				stateD + funcI(stateA, stateB, stateC) + this.words[11]
						+ -1120210379, 10)
				+ stateA;
		stateC = rotateLeft(
				stateC + funcI(stateD, stateA, stateB) + this.words[2]
						+ 718787259, 15)
				+ stateD;
		stateB = rotateLeft(
				stateB + funcI(stateC, stateD, stateA) + this.words[9]
						+ -343485551, 21)
				+ stateC;

		// Adding the round output to the previous registers chains this block to every earlier
		// one.
		this.regA += stateA;
		this.regB += stateB;
		this.regC += stateC;
		this.regD += stateD;

		// Empties the buffer, so the next block or the length words start from zeros.
		this.wordCount = 0;
		for (int i = 0; i != this.words.length; i++)
			this.words[i] = 0;
	}
}
