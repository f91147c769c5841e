package prirono;

import prirono.util.BufferEmptyException;
import prirono.util.ByteOrderUtil;
import prirono.util.ByteSpan;
import prirono.util.ChainedException;
import prirono.util.OctoBuffer;
import prirono.util.DataReader;

/**
 * Protects packets with a running counter and an integrity checksum, optionally mixing the
 * payload with blocks derived from a MAC.
 */
public final class ChecksumPacketCodec implements ConnectionMarker {
  final String name;
  private final BlockMessage checksum;
  private int counter;
  private final ByteChannel mac;
  private final int step;
  private final byte[] buffer;
  private int position;

  ChecksumPacketCodec(final int segmentSize, final BlockMessage checksumDigest,
    final ByteChannel mac_, final String label) {
    // The sending counter moves by step and the receiving position moves the opposite way. With
    // step 1, sizeOf returns 1, 2, 3 and writeTo returns -1, -2, -3.
    this.step = segmentSize > 0 ? 1 : -1; // We want to start with something > 0/<0
    this.counter = this.step;
    this.position = -this.step;
    this.checksum = checksumDigest;
    this.mac = mac_;
    // computeMac writes ints at keyLength + 4 and keyLength + 8, so available() must be at least
    // 12 for them to fit.
    this.buffer = new byte[mac_ == null ? 4 : 2*mac_.available()];
    this.name = label;
  }

  //-------------------------------------------------------

  @Override public int sizeOf(final OctoBuffer data) {
    final int off = this.counter;
    do { // The counter zero is not allowed (and should never reach it)
      this.counter += this.step;
    } while (this.counter == 0);
    // With a MAC the counter enters the mixing blocks instead of the checksum.
    if (this.mac == null) {
      writeCounter(off); // include the counter in the checksum
    }
    this.checksum.write((DataReader) data);
    this.checksum.copyTo(data);
    // The send side checksums first and mixes afterwards. writeTo undoes this in reverse order.
    if (this.mac != null) {
      computeMac(data, off);
    }
    return off;
  }

  private void writeCounter(final int off) {
    ByteOrderUtil.writeInt(this.buffer, 0, off);
    this.checksum.writeRange(this.buffer, 0, 4);
  }
  
  //-------------------------------------------------------

  @Override public int getSize() {
    return this.checksum.size();
  }

  //-------------------------------------------------------

  @Override public int writeTo(final ByteSpan message) throws ChainedException {
    final int off = this.position;
    do { // the value must never be 0
      this.position -= this.step;
    } while (this.position == 0);
    // A message shorter than the checksum throws BufferEmptyException. A checksum mismatch throws
    // ChainedException.
    if (message.length() >= this.checksum.size()) {
      if (this.mac != null) {
        computeMac(message, off);
      } else {
        writeCounter(off); // include the counter in the checksum
      }
      boolean pass = this.checksum.write(message);
      if (!pass) {
        throw new ChainedException("integrity checksum failed");
      }
    } else {
      throw new BufferEmptyException("packet too short for checksum");
    }
    return off;
  }

  private void computeMac(final ByteSpan message, final int off) {
    final int keyLength = this.mac.available();

    ByteOrderUtil.writeInt(this.buffer, keyLength+4, off);
    ByteOrderUtil.writeInt(this.buffer, keyLength+8, message.length());
    // derive one block per block of the message from the counter and apply it
    for (int in = 0; in < message.length(); in += keyLength) {
      // Each block input is rebuilt from the second half: block offset at 0, counter at 4 and
      // message length at 8. The previous block's output therefore does not carry over.
      System.arraycopy(this.buffer, keyLength, this.buffer, 0, keyLength);
      ByteOrderUtil.writeInt(this.buffer, 0, in);
      this.mac.write(this.buffer, 0);
      // The last block applies only the bytes that remain.
      message.writeAt(message.offset()+in, Math.min(keyLength, message.length() - in), this.buffer);
    }
  }
}
