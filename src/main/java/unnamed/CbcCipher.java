/*
 * Wraps a block cipher in cipher block chaining. On encryption, each input block is XORed into the
 * chain block, which is then encrypted, and the output becomes the next chain block. On
 * decryption, each block is decrypted and XORed with the previous ciphertext block. init sets the
 * direction and reset restores the chain from initialVector, so blocks must be passed in order
 * after one of them.
 */
package unnamed;

public class CbcCipher implements BlockCipherEngine
{
	private boolean encrypting;
	private BlockCipherEngine cipher=null;
	private byte[] initialVector;
	private byte[] chainBlock;
	private byte[] tempBlock;
	private int blockSize;

	public CbcCipher(BlockCipherEngine cipher)
	{
		this.cipher=cipher;
		blockSize=cipher.getBlockSize();
		initialVector=new byte[blockSize];
		chainBlock=new byte[blockSize];
		tempBlock=new byte[blockSize];
	}

	public void init(boolean forEncryption,CipherParams params) throws IllegalArgumentException
	{
		this.encrypting=forEncryption;
		this.reset();
		cipher.init(encrypting,params);
	}

	public String getName()
	{
		return new StringBuffer().append(cipher.getName()).append("/CBC").toString();
	}

	public int getBlockSize()
	{
		return cipher.getBlockSize();
	}

	public int processBlock(byte[] data,int inOffset,byte[] dataOut,int outOffset)throws IllegalStateException
	{
		return encrypting?encryptBlock(data,inOffset,dataOut,outOffset):decryptBlock(data,inOffset,dataOut,outOffset);
	}

	public void reset()
	{
		System.arraycopy(initialVector,0,chainBlock,0,initialVector.length);
		cipher.reset();
	}

	private int encryptBlock(byte[]data,int inOffset,byte[]dataOut,int outOffset)throws IllegalStateException
	{
		if(inOffset+blockSize>data.length){}
		for(int x=0;x<blockSize;x++)
		{
			chainBlock[x]^=data[inOffset+x];
		}
		int y=cipher.processBlock(chainBlock,0,dataOut,outOffset);
		// The ciphertext just written becomes the chain for the next block.
		System.arraycopy(dataOut,outOffset,chainBlock,0,chainBlock.length);
		return y;
	}

	private int decryptBlock(byte[]data,int inOffset,byte[]dataOut,int outOffset)throws IllegalStateException
	{
		if(inOffset+blockSize>data.length){}

		// keep the ciphertext, it becomes the chain block for the next call
		System.arraycopy(data,inOffset,tempBlock,0,blockSize);
		int y=cipher.processBlock(data,inOffset,dataOut,outOffset);
		for(int x=0;x<blockSize;x++)
		{
			dataOut[outOffset+x]^=chainBlock[x];
		}
		// Swapping the two buffers makes the saved ciphertext the new chain block without
		// allocating a new array.
		byte[] temp=chainBlock;
		chainBlock=tempBlock;
		tempBlock=temp;
		return y;
	}
}
