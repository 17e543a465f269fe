package unnamed;

/**
 * Block based digest implementation with buffered block processing and tracked message length.
 * Depends on subclass processBlock, processLength, and compress.
 */
public abstract class BlockDigest
{
	// Message input block.
	private byte[] buffer = new byte[4];
	// Input queue filled index.
	private int bufferLength = 0;
	// Message length
	private long totalBytes = 0;

	/** Update the message digests with a single octet.
	 *
	 * @param bval input byte to process.
	 */
	public void updateByte(byte bval)
	{
		// Buffer holds 4 bytes; a block is processed as soon as it fills.
		buffer[bufferLength++] = bval;
		if (bufferLength == buffer.length)
		{
			// Transform the full block
			processBlock(buffer, 0);
			bufferLength = 0;
		}
		totalBytes++;
	}
	/** Update the message digests with part of an array of octets.
	 *
	 * @param bbuf byte input buffer to process.
	 * @param offset starting point from which to copy bytes into the input block.
	 * @param length the number of bytes to copy.
	 */
	public void updateBytes(byte[] bbuf, int offset, int length)
	{
		// Process bytes one at a time until encountering a full block.
		while (bufferLength != 0 && length > 0)
		{
			updateByte(bbuf[offset]);
			offset++;
			length--;
		}
		// Process source data in the remainder as full blocks.
		while (length > buffer.length)
		{
			// Full blocks are taken straight from the caller's array without copying, since the
			// buffer is empty here.
			processBlock(bbuf, offset);
			offset += buffer.length;
			length -= buffer.length;
			totalBytes += buffer.length;
		}
		// Copy the remainder into the input block.
		while (length > 0)
		{
			updateByte(bbuf[offset]);
			offset++;
			length--;
		}
	}
	/** Conclude byte feed and process partial block and block with padding.
	 *
	 */
	public void finish()
	{
		// Length in bits is taken before padding is added, e.g. 5 bytes gives 40.
		long bitLength = totalBytes << 3;
		// Add the pad bytes
		updateByte((byte)128);
		// Fill remaining input block with padding.
		while (bufferLength != 0)
		{
			updateByte((byte)0);
		}
		// Add to the digests the message length.
		processLength(bitLength);
		// Run final compression
		compress();
	}
	/** Clear counter and reset to initial values.
	 *
	 */
	public void reset()
	{
		totalBytes = 0;
		bufferLength = 0;
		for (int i = 0; i < buffer.length; i++) buffer[i] = 0;
	}
	/** Do block hash operation on subclass chosen
	 * @param dataBuffer The data buffer to get one block from.
	 * @param offset Offset into the data buffer from which to start getting the block.
	 */
	public abstract void processBlock(byte[] dataBuffer, int offset);
	/** Finish command to append the digest
	 * @param bitLength Length of message.
	 */
	public abstract void processLength(long bitLength);
	/** Finished hash hash operation on subclass chosen
	 */
	public abstract void compress();
}
