package prirono;

import prirono.util.ArraySort;
import prirono.util.ByteSequence;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;
import prirono.util.ByteOrderUtil;

/**
 * Authenticated encryption over a block cipher: the data is encrypted in counter mode
 * and protected by a tag of {@link #tagLength} bytes computed with {@link CmacMode}.
 */
public final class AeadCipher
{
																	  private final ByteChannel			   cipher;
																	  /** The length of the tag at the end */
																	  public final int					   tagLength;
																	  private final CmacMode					   macEncoder,keystreamB;
																	  private final int					   blockSize;
																	  private CmacMode						   stream;
																	  private boolean					   started;
																	  /** Four blocks of working space: work block, counter, nonce MAC and stream MAC */
																	  private final byte					   buffer[];

	/** Computes the tag over the given data into the first tagLength bytes of the buffer. */
	private void finishTag(ByteSequence source)
	{
		// With no associated data fed, the MAC of empty input still fills the stream MAC block, so
		// the tag always covers it.
		if (!started) encryptStream(ByteSequence.EMPTY,true);
		keystreamB.write(source.view());
		keystreamB.fillBuffer(buffer,0);
		// Tag = data MAC XOR nonce MAC XOR stream MAC, truncated to tagLength bytes.
		ByteOrderUtil.xor(buffer,blockSize*2,buffer,0,tagLength);
		ByteOrderUtil.xor(buffer,blockSize*3,buffer,0,tagLength);
	}

	/** Strips the tag off the end of the source, verifies it and decrypts the rest. */
	private void decryptVerify(ByteSpan source) throws ChainedException
	{
		if (source.length()<tagLength) throw new ChainedException("Crypto integrity failed (too short for tag)");
		// The received tag is copied into the second block before the tag is computed over the
		// source.
		source.copyTo(source.length()-tagLength,buffer,blockSize,tagLength);
		source.skipFully(tagLength);
		finishTag(source);
		// Decryption happens only after the tag matches, so data that fails the check is never
		// decrypted in place.
		if (!ArraySort.arraysEqual(buffer,0,buffer,blockSize,tagLength)) throw new ChainedException("Crypto integrity failed");
		decryptBlocks(source);
	}

	/** Feeds additional authenticated data into the stream MAC; fin ends the stream. */
	public void encryptStream(ByteSequence input, boolean fin)
	{
		if (stream==null)
		{ if (input.isEmpty()) { CmacMode.computeMac(buffer,blockSize*3,cipher,(byte)1); started=true; return; }
		  stream=new CmacMode(cipher,(byte)1); }
		stream.write(input.view());
		stream.fillBuffer(buffer,blockSize*3);
		// Ending the stream makes the next call start a fresh MAC.
		if (fin) stream=null;
		started=true;
	}

	public void setKeyMaterial(ByteSequence input, boolean fin)
	{
		encryptStream(input, fin);
	}

	public void sealPacket(long packetCounter, OctoBuffer body)
	{
		buildNonce(packetCounter);
		writeTag(body);
	}

	/**
	 * Builds the nonce block from the sign-extended packet counter and writes
	 * its MAC to the buffer at blockSize*2.
	 */
	private void buildNonce(long firstFlag)
	{
		// Sign extension: with a 16-byte block, 8 fill bytes precede the 8 counter bytes, and a
		// negative counter gives fill bytes of -1.
		byte fill = (byte)(firstFlag>>63);
		for (int i=0; i<blockSize-Long.SIZE/Byte.SIZE; i++) buffer[i]=fill;
		ByteOrderUtil.putLong(buffer,blockSize-Long.SIZE/Byte.SIZE,firstFlag);
		// This overwrites the work block; the nonce MAC lands in the third block.
		macEncoder.writeRange(buffer,0,blockSize);
		macEncoder.fillBuffer(buffer,blockSize*2);
	}

	/** Encrypts the target, then appends the tag. */
	private void writeTag(OctoBuffer target)
	{
		// Counter mode is its own inverse, so this encrypts. The tag is then computed over the
		// ciphertext.
		decryptBlocks(target);
		finishTag(target);
		target.writeBytes(buffer,0,tagLength);
	}

	private void decryptBlocks(ByteSpan target)
	{
		int len = target.length();
		if (len>0)
		{
			long beginAt = target.offset();
			// The counter block starts as the nonce MAC.
			System.arraycopy(buffer,blockSize*2,buffer,blockSize*1,blockSize);
			int  bufferAt=0;
			do
			{
				System.arraycopy(buffer,blockSize*1,buffer,0,blockSize);
				cipher.write(buffer,0);
				// Apply the keystream block to the next block of the target
				target.writeAt(bufferAt+beginAt,Math.min(blockSize,len-bufferAt),buffer);
				bufferAt+=blockSize;
				if (bufferAt>=len) break;
				// Increment the counter block
				for(int i=blockSize*2-1; i>=blockSize; --i)
				{
					// Big-endian increment of the counter block; a carry out of the top byte wraps
					// around.
					if (++buffer[i]!=0) break;
				}
			}
			while(true);
		}
	}

	public AeadCipher(ByteChannel c, int ls)
	{
		this.cipher=c;
		// A requested tag longer than one block is cut to the block size.
		blockSize=c.available(); tagLength=Math.min(ls,blockSize);
		// The tweak bytes 0, 1 and 2 keep the nonce, stream and data MACs distinct.
		macEncoder=new CmacMode(c,(byte)0);
		keystreamB=new CmacMode(c,(byte)2);
		buffer=new byte[4*blockSize];
	}

	public void openPacket(long firstFlag, ByteSpan target) throws ChainedException
	{
		buildNonce(firstFlag);
		decryptVerify(target);
	}
}
