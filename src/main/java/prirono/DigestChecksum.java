/*
 * Adapts a java.security MessageDigest to the ChecksumBuffer contract. Each write method feeds
 * bytes to the digest and returns how many it consumed. fillBuffer and computeDigest finish the
 * hash into a buffer of the configured length, and finishing also resets the digest for the next
 * checksum.
 */
package prirono;

import java.security.DigestException;
import java.security.MessageDigest;

public final class DigestChecksum extends ChecksumBuffer {
  final MessageDigest theDigest;

  @Override public int writeBytes(final byte[] bb) {
    this.theDigest.update(bb);
    return bb.length;
  }  

  @Override public int fillBuffer(final byte[] buf, final int off) {
    try {
      // MessageDigest.digest completes the hash and resets the digest, so later writes start a new
      // checksum. It throws DigestException when length is smaller than the digest length.
      final int retcode = this.theDigest.digest(buf, off, this.length);
      Assert.logAssertion(retcode == this.length);
    } catch (final DigestException e) {
      throw new RuntimeException(e);
    }
      
    return this.length;
  }
  
  @Override public int writeByte(final int b) {
    this.theDigest.update((byte) b);
    return 1;
  }
  @Override public int writeRange(final byte[] b, final int off, final int len) {
    this.theDigest.update(b, off, len);
    return len;
  }

  @Override public final void reset() {
    this.theDigest.reset();
  }
  @Override protected byte[] computeDigest() {
    fillBuffer(this.buffer, 0); // re-use buffer
    return this.buffer;
  }

  DigestChecksum(final int sizeOfChecksum, final MessageDigest digest, final int maxSize) {
    super(sizeOfChecksum, maxSize);
    this.theDigest = digest;

    final int sizeInEngine = digest.getDigestLength();
    // An engine that reports length 0 is accepted. Otherwise its digest length must equal the
    // requested checksum size, because fillBuffer asks the digest for exactly length bytes.
    Assert.checkAssertion(sizeInEngine == 0 || sizeInEngine == sizeOfChecksum);
  }
}
