package prirono;

import prirono.util.BufferEmptyException;
import prirono.util.ByteStream;
import prirono.util.OctoBuffer;

public final class HmacDigest extends ChecksumBuffer {
  private final ChecksumBuffer inner;
  private final int blockSize;

  private final byte [] padBuffer;

  /**
   * Reads {@code keySize} bytes of key from {@code keyStream} (digesting
   * the key first if it is longer than a block) and prepares the inner
   * and outer pads.
   * 
   * @param blockSize block size in bytes
   * @param inner underlying digest
   * @param size digest size passed to the base class
   * @param keySize number of key bytes to read
   * @param keyStream source of the key bytes
   * @throws BufferEmptyException if {@code keyStream} holds fewer than
   *         {@code keySize} bytes
   */
  public HmacDigest (final int blockSize, final ChecksumBuffer inner,
             final int size, final int keySize, final ByteStream keyStream)
      throws BufferEmptyException {
    super (inner.size(), size);
    this.inner = inner;
    this.blockSize = blockSize;
    // Layout: inner pad at 0, outer pad at blockSize, digest space at 2*blockSize. With blockSize
    // 64, inner size 32 and size 16: 128 + max(32, 32) = 160 bytes.
    padBuffer =
        new byte [blockSize * 2
                 + Math.max (this.inner.size(), size * 2)];

    final byte [] keyBytes =
        (keySize <= blockSize ? padBuffer : new byte [keySize]);
    if (keyStream.read4 (keyBytes, 0, keySize) != keySize) {
      throw new BufferEmptyException();
    }

    // A key longer than a block is replaced by its digest, written at the start of padBuffer.
    if (keySize > blockSize) {
      inner.writeRange (keyBytes, 0, keySize);
      inner.copyTo (new OctoBuffer (padBuffer, 0, 0));
    }
    // Both pads come from the same key bytes, so the outer pad must be built before the inner XOR
    // overwrites them.
    for (int i = 0;  i < blockSize;  i++) {
      padBuffer [blockSize + i] = (byte)(padBuffer [i] ^ 0x5C);
      padBuffer [i] ^= 0x36;
    }
    storeKey(); // stores bytes 0-blockSize
  }

  /**
   * Finishes the computation of a digest over all data so far written to
   * our object and returns it as a byte array.
   * 
   * @return an array of bytes
   */
  @Override
  protected byte [] computeDigest() {
    loadKey();
    final byte [] bs = inner.computeDigest();
    // Re-primes the inner hash with the inner pad for the next message.
    storeKey();
    return bs;
  }

  @Override
  public void reset() {
    inner.reset();
    storeKey();
  }

  /**
   * Finishes the computation of a digest over all data so far written to
   * our object and writes it into the provided byte array.
   * 
   * @param output the destination byte array
   * @param o the offset in the byte array at which to write the digest
   * @return the number of bytes written (the digest's actual size)
   */
  @Override
  public int fillBuffer (final byte [] output, final int o) {
    loadKey();
    final int b = inner.fillBuffer (output, o);
    storeKey();
    return b;
  }

  @Override
  public int writeRange (final byte [] bs, final int i, final int i2) {
    return inner.writeRange (bs, i, i2);
  }

  private void loadKey() {
    // Finishes the inner hash into bytes from 2*blockSize, then feeds the outer pad followed by
    // capacity bytes of that digest.
    inner.fillBuffer (padBuffer, blockSize * 2);
    inner.writeRange (padBuffer, blockSize, blockSize + capacity);
  }

  private void storeKey() { inner.writeRange (padBuffer, 0, blockSize); }
  @Override public int writeBytes (final byte [] data) { return inner.writeBytes (data); }
  @Override public int writeByte (final int i) { return inner.writeByte (i); }
}
