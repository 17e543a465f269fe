/*
 * Buffers input into blocks for a block cipher engine and emits output one full block at a time.
 * processBytes keeps any partial block in buf between calls. doFinal either runs the leftover
 * bytes through the engine, in the stream-like modes detected from the engine name, or drops them.
 * init and doFinal both call reset, so each message starts with an empty, zeroed buffer.
 */
package unnamed;

public class BufferedCipher {
    public BlockCipherEngine cipher;
    public int bufOff;
    public byte[] buf;
    public boolean forEncryption;
    public boolean streamMode;
    public boolean pgpMode;

    public BufferedCipher() {
    }

    public BufferedCipher(BlockCipherEngine cipher) {
        this.cipher = cipher;
        this.buf = new byte[cipher.getBlockSize()];
        this.bufOff = 0;
        String name = cipher.getName();
        // 47 is the '/' character, and the mode is the part of the engine name after it. A name
        // without '/' gives modeStart 0, so neither flag is set.
        int modeStart = name.indexOf(47) + 1;
        this.pgpMode = modeStart > 0 && name.startsWith("PGP", modeStart);
        if (this.pgpMode) {
            this.streamMode = true;
        } else {
            this.streamMode = modeStart > 0 && (name.startsWith("CFB", modeStart) || name.startsWith("OFB", modeStart) || name.startsWith("OpenPGP", modeStart) || name.startsWith("SIC", modeStart) || name.startsWith("GCTR", modeStart));
        }

    }

    public void init(boolean forEncryption, CipherParams params) throws IllegalArgumentException {
        this.forEncryption = forEncryption;
        this.reset();
        this.cipher.init(forEncryption, params);
    }

    public int getBlockSize() {
        return this.cipher.getBlockSize();
    }

    /**
     * Outside PGP mode, the bytes beyond whole blocks are not output yet. Example with 16-byte
     * blocks: bufOff 3 and len 20 give 23 - 7 = 16.
     */
    public int getUpdateOutputSize(int len) {
        len += this.bufOff;
        int leftOver;
        if (this.pgpMode) {
            leftOver = len % this.buf.length - (this.cipher.getBlockSize() + 2);
        } else {
            leftOver = len % this.buf.length;
        }

        return len - leftOver;
    }

    public int getOutputSize(int len) {
        len += this.bufOff;
        int leftOver;
        if (this.pgpMode) {
            leftOver = len % this.buf.length - (this.cipher.getBlockSize() + 2);
        } else {
            leftOver = len % this.buf.length;
            if (leftOver == 0) {
                return len;
            }
        }

        return len - leftOver + this.buf.length;
    }

    public int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) throws IllegalStateException {
        if (len < 0) {
            return 0;
        } else {
            int blockSize = this.getBlockSize();
            int outLength = this.getUpdateOutputSize(len);
            if (outLength > 0 && outOff + outLength > out.length) {
                throw new IllegalStateException("output buffer too short");
            }
            int resultLen = 0;
            int gapLen = this.buf.length - this.bufOff;
            // Example with 16-byte blocks, an empty buffer and len 40: the first 16 bytes are
            // buffered and processed, the loop handles 16 more, and the last 8 stay in buf, so 32
            // is returned. The loop stops at exactly one block left; that block is copied into buf
            // and processed by the check below.
            if (len > gapLen) {
                System.arraycopy(in, inOff, this.buf, this.bufOff, gapLen);
                resultLen += this.cipher.processBlock(this.buf, 0, out, outOff);
                this.bufOff = 0;
                len -= gapLen;
                inOff += gapLen;

                while (len > this.buf.length) {
                    resultLen += this.cipher.processBlock(in, inOff, out, outOff + resultLen);
                    len -= blockSize;
                    inOff += blockSize;
                }
            }

            System.arraycopy(in, inOff, this.buf, this.bufOff, len);
            this.bufOff += len;
            if (this.bufOff == this.buf.length) {
                resultLen += this.cipher.processBlock(this.buf, 0, out, outOff + resultLen);
                this.bufOff = 0;
            }

            return resultLen;
        }
    }

    public int doFinal(byte[] out, int outOff) throws IllegalStateException {
        int resultLen = 0;
        if (outOff + this.bufOff > out.length) {
            throw new IllegalStateException("output buffer too short for doFinal()");
        }
        // In stream modes the partial block is processed in place as a whole block, and only
        // bufOff bytes are copied out, so the output length matches the input length.
        if (this.bufOff != 0 && this.streamMode) {
            this.cipher.processBlock(this.buf, 0, this.buf, 0);
            resultLen = this.bufOff;
            this.bufOff = 0;
            System.arraycopy(this.buf, 0, out, outOff, resultLen);
        } else if (this.bufOff != 0) {
            // leftover input of an incomplete block is dropped by reset
        }

        this.reset();
        return resultLen;
    }

    public void reset() {
        for(int index = 0; index < this.buf.length; ++index) {
            this.buf[index] = 0;
        }

        this.bufOff = 0;
        this.cipher.reset();
    }
}
