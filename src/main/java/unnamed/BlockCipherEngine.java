/*
 * Defines a block cipher contract: initialize with a direction and parameters, then transform
 * fixed-size blocks.
 */
package unnamed;

public interface BlockCipherEngine
{
  void init(boolean forEncryption, CipherParams params)
    throws IllegalArgumentException;
  
  String getName();
  
  int getBlockSize();
  
  int processBlock(byte[] in, int inOff, byte[] out, int outOff)
    throws IllegalStateException;
  
  void reset();
}
