package unnamed;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * AES with 16-byte blocks, handed on to the Bouncy Castle lightweight engine. The key is the data
 * of a ByteBlock (16, 24 or 32 bytes).
 */
public class BlockEngine implements BlockCipherEngine
{
	private AESEngine engine = new AESEngine();

	public void init(boolean forEncryption, CipherParams params) throws IllegalArgumentException
	{
		if (!(params instanceof ByteBlock))
		{
			throw new IllegalArgumentException("AES needs a ByteBlock key");
		}
		// The engine checks the key length and rejects anything but 16, 24 or 32 bytes.
		engine.init(forEncryption, new KeyParameter(((ByteBlock) params).getData()));
	}

	public String getName()
	{
		return engine.getAlgorithmName();
	}

	public int getBlockSize()
	{
		return engine.getBlockSize();
	}

	public int processBlock(byte[] in, int inOff, byte[] out, int outOff) throws IllegalStateException
	{
		// One 16-byte block at each offset; init must come first.
		return engine.processBlock(in, inOff, out, outOff);
	}

	public void reset()
	{
		engine.reset();
	}
}
