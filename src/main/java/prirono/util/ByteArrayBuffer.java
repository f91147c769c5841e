/*
 * Growable byte array that serves as both an append sink and a sequential reader over the same
 * content. Writes append at index i, which is also size(), and call ensureCapacity first so the
 * array is replaced by a doubled copy when needed. Reads consume from readIndex up to i. mark and
 * resetToMark save and restore readIndex. reset rewinds all three indexes without clearing the
 * array, so later in-place edits and advance can expose stale bytes past the new size.
 */
package prirono.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import prirono.Assert;
import prirono.EndPoint;

public final class ByteArrayBuffer implements ByteStream, ByteReader, RangeAction {
  /**
   * Only the first i bytes are content; ensureCapacity swaps in a larger copy, so the array
   * identity changes on growth.
   */
  private byte[] buffer;

  private int i = 0; // index where to place the next written byte

  /**
   * Saved read position, restored by resetToMark; reset sets it back to 0.
   */
  private int markIndex = 0;

  /**
   * Next byte to read; reads, seekRead and skipBytes keep it between 0 and i.
   */
  private int readIndex = 0;

  public int size() {
    return i;
  }

  @Override
  public int writeByte(int b) {
    ensureCapacity(1);
    buffer[i++] = (byte) b;
    return 1;
  }

  public void reset() {
    i = 0;
    readIndex = 0;
    markIndex = 0;
  }

  /**
   * Appends oipp.toBytes() and returns its length; when extraSize is true the just-appended range
   * is XORed with 113 via xorFrom. The one-argument overload passes true.
   */
  public int writeMessage(EndPoint oipp, boolean extraSize) {
    if (oipp == null) {
      Assert.checkAssertion(false, "writeOctoIPP called with null pointer argument");
    }

    oipp.getVersion();
    byte[] bytes = oipp.toBytes();
    int l = bytes.length;
    ensureCapacity(l);
    System.arraycopy(bytes, 0, buffer, i, l);
    i += l;
    if (extraSize) {
      xorFrom(i - l, 113);
    }

    return l;
  }

  public String decodeString() {
    // The charset is detected over the whole content; if the JVM rejects that charset name,
    // CharsetUtil.decodeFallback decodes instead.
    String encoding = CharsetUtil.detectCharset(buffer, 0, i);
    String str;
    try {
      str = new String(buffer, 0, i, encoding);
    } catch (UnsupportedEncodingException e) {
      str = CharsetUtil.decodeFallback(buffer, 0, i);
    }

    return str;
  }

  @Override
  public void mark() {
    markIndex = readIndex;
  }

  @Override
  public void resetToMark() {
    readIndex = markIndex;
  }

  @Override
  public boolean markSupported() {
    return true;
  }

  @Override
  public boolean equals(Object object) {
    boolean onEquality = false;
    if (object == null) {
      onEquality = false;
    } else if (object instanceof ByteArrayBuffer) {
      ByteArrayBuffer o = (ByteArrayBuffer) object;
      onEquality = i == o.i && ArraySort.rangeEquals(buffer, o.buffer, i);
    } else if (object instanceof byte[]) {
      byte[] bytes = (byte[]) object;
      onEquality = i == bytes.length && ArraySort.rangeEquals(buffer, bytes, i);
    }

    return onEquality;
  }

  public int seekRead(int index) {
    if (index < 0) {
      Assert.checkAssertion(false, "readindex is negative");
    }

    // The target is clamped to the size, e.g. size 10 and seekRead(15) gives 10, leaving
    // available() at 0.
    readIndex = Math.min(i, index);
    return this.readIndex;
  }

  public int checksum(int index, int l) {
    // The length is clamped to the bytes after index, e.g. i=10, index=4, l=20 hashes 6 bytes.
    return ByteOrderUtil.hashBytes(buffer, index, Math.min(i - index, l));
  }

  public int setByte(int index, byte b) {
    if (index >= i) {
      // Overwrites an already written byte; index is expected below size(), and size does not
      // change.
      Assert.logAssertion(false, "Writes ahead of the ByteArray buffer");
    }

    buffer[index] = b;
    return 1;
  }

  @Override
  public int writeBytes(byte[] bytes) {
    ensureCapacity(bytes.length);
    System.arraycopy(bytes, 0, buffer, i, bytes.length);
    i += bytes.length;
    return bytes.length;
  }

  @Override
  public int writeBytes(byte[] bytes, int offset, int length) {
    ensureCapacity(length);
    System.arraycopy(bytes, offset, buffer, i, length);
    i += length;
    return length;
  }

  public int writeShort(int value) {
    ensureCapacity(2);
    ByteOrderUtil.putShort(buffer, i, value);
    i += 2;
    return 2;
  }

  public int writeIntAt(int index, int value) {
    if (index >= i) {
      Assert.logAssertion(false, "Writes ahead of the ByteArray buffer");
    }

    ByteOrderUtil.putInt(buffer, index, value);
    return 4;
  }

  public int readUnsignedByte() throws BufferEmptyException {
    if (readIndex >= i) {
      throw new BufferEmptyException("ByteArray empty on read()");
    } else {
      // The mask maps the signed byte to 0..255, e.g. stored -1 reads as 255.
      return buffer[readIndex++] & 0xFF;
    }
  }

  @Override
  public int readChar() throws BufferEmptyException {
    return readUnsignedByte();
  }

  @Override
  public boolean hasMore() {
    return available() > 0;
  }

  @Override
  public int read4(byte[] bytes, int offset, int length) {
    // Copies at most the unread bytes and returns -1 when nothing is copied, including a zero
    // requested length.
    length = Math.min(length, available());
    if (length <= 0) {
      length = -1;
    } else {
      System.arraycopy(buffer, readIndex, bytes, offset, length);
      readIndex += length;
    }

    return length;
  }

  @Override
  public int read5(byte[] bytes) {
    int l = Math.min(bytes.length, available());
    if (l <= 0) {
      l = -1;
    } else {
      System.arraycopy(buffer, readIndex, bytes, 0, l);
      readIndex += l;
    }

    return l;
  }

  @Override
  public int available() {
    return i - readIndex;
  }

  @Override
  public long skipBytes(long n) {
    long l = 0L;

    // A negative n skips nothing and returns 0; otherwise e.g. available 3 and n=10 skips and
    // returns 3.
    if (n >= 0) {
      l = Math.min(n, available());
      this.readIndex = (int) (this.readIndex + l);
    }

    return l;
  }

  /** Appends all bytes of this buffer to the given buffer */
  public void copyTo(ByteArrayBuffer d) {
    d.writeBytes(buffer, 0, i);
  }

  public int readFrom(DataReader source) {
    int l;
    if (source.size() == 0) {
      l = 0;
    } else {
      // Reserves source.size() bytes at the write position, then advances by the count read4
      // reports.
      ensureCapacity(source.size());
      l = source.read4(buffer, i, source.size());
      i += l;
    }

    return l;
  }

  public void writeTo(OutputStream dest) throws IOException {
    dest.write(buffer, 0, i);
  }

  public byte[] toByteArray() {
    byte[] bdest = new byte[i];
    System.arraycopy(buffer, 0, bdest, 0, i);
    return bdest;
  }

  @Override
  public String toString() {
    return CharsetUtil.decodeText(buffer, 0, i);
  }

  private void xorFrom(int from, int xorByte) {
    // XORs every byte from 'from' up to the current size; applying it again with the same value
    // restores the bytes.
    for (int index = from; index < i; index++) {
      buffer[index] = ((byte) (buffer[index] ^ xorByte));
    }
  }

  public ByteSinkStream newStream() {
    return new ByteSinkStream(this);
  }

  public DataReader asSource() {
    // Covers only the unread bytes from readIndex; this buffer's read position is left unchanged.
    return new OctoBuffer(buffer, readIndex, remaining());
  }

  public int writeInt(int value) {
    ensureCapacity(4);
    ByteOrderUtil.putInt(buffer, i, value);
    i += 4;
    return 4;
  }

  public int writeLong(long value) {
    ensureCapacity(8);
    ByteOrderUtil.putLong(buffer, i, value);
    i += 8;
    return 8;
  }

  public int writeMessage(EndPoint oipp) {
    return this.writeMessage(oipp, true);
  }

  /** check if there is room for an additional length bytes in the buffer, if not resize the buffer */
  private void ensureCapacity(int length) {
    // Uses >= so an exact fit still grows. E.g. length 8, i=6, request 5: 11>=8, capacity doubles
    // to 16, 16>11 stops the loop, and the 6 content bytes are copied over.
    if (i + length >= buffer.length) {
      // Math.max keeps a zero-capacity array from staying at 0 when doubled.
      int newCapacity = Math.max(1, buffer.length * 2);

      // ensure that we do actually have enoug room
      while (newCapacity <= i + length) {
        newCapacity = newCapacity * 2;
      }

      byte[] newBuffer = new byte[newCapacity];
      System.arraycopy(buffer, 0, newBuffer, 0, i);
      buffer = newBuffer;
    }
  }

  public int remaining() {
    return i - readIndex;
  }

  public int writeString(String value) {
    byte[] bytes = StringCodec.encode(value);
    // Length-prefixed: a 4-byte int with the encoded length, then the bytes, so the return value
    // is 4 plus that length.
    return this.writeInt(bytes.length) + this.writeBytes(bytes);
  }

  @Override
  public void accept(int first, int second) {
    // Swaps two bytes in place for RangeAction callers; it checks indexes only against the array
    // bounds, not against size().
    byte tmp = buffer[first];
    buffer[first] = buffer[second];
    buffer[second] = tmp;
  }

  public byte byteAt(int index) {
    return buffer[index];
  }

  public int advance(int length) {
    if (length < 0) {
      Assert.checkAssertion(false, "Can not write negative numbers of bytes");
    }

    ensureCapacity(length);
    // Reserves length bytes without writing them; they hold zeros from growth or whatever the
    // array kept after reset.
    i += length;
    return length;
  }

  @Override
  public int write(ByteVisitor byteVisitor) {
    return byteVisitor.writeTo(this);
  }

  @Override
  public int write(byte[] bytes) {
    return writeBytes(bytes);
  }

  @Override
  public int write(byte[] bytes, int offset, int length) {
    return writeBytes(bytes, offset, length);
  }

  /** Appends all bytes of the given buffer to this one */
  public int appendBytes(ByteArrayBuffer source) {
    // Reads the source's array and size directly instead of copying through toByteArray.
    return writeBytes(source.buffer, 0, source.i);
  }

  @Override
  public boolean isReadOnly() {
    return false;
  }

  public DataInputAdapter reader() {
    return new DataInputAdapter(this);
  }

  @Override
  public int hashCode() {
    return ByteOrderUtil.hashBytes(buffer, 0, i);
  }

  public ByteArrayBuffer(int capacity) {
    // A capacity of 0 is accepted because ensureCapacity grows from at least 1.
    buffer = new byte[capacity];
  }

  public ByteArrayBuffer() {
    buffer = new byte[8];
  }

  public String toUtf8String() {
    // Decodes with StringCodec, while toString uses CharsetUtil.decodeText and decodeString
    // detects the charset.
    return StringCodec.decode(buffer, 0, i);
  }


}
