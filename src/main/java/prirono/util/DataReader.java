/*
 * Declares the read side of a byte buffer. It offers sequential reads of bytes, shorts, ints,
 * longs, strings and records, along with skipping, peeking and pattern search. It also gives
 * slices and copies as OctoBuffer and access to the backing array for callers that work on the raw
 * bytes.
 */
package prirono.util;

public interface DataReader extends ByteSequence, ByteStream
{
  public @Override long checksum();

  public @Override int read5(byte[] buffer);
  public @Override int read4(byte[] buffer, int begin, int size);
  public @Override long skipBytes(long bytes);

  public long skipFully(long bytes);

  public byte[] readBytes2(int size) throws BufferEmptyException;
  public byte[] readBytes(int size) throws BufferEmptyException;
  public String readString(int size) throws BufferEmptyException;
  public byte[] readRemaining();


  /**
   * The single-value reads declare the checked BufferEmptyException, so callers must catch or
   * propagate it. The bulk and skip methods declare none and return a number instead.
   */
  public byte readByte() throws BufferEmptyException;
  public @Override int readChar() throws BufferEmptyException;
  public short readShort2() throws BufferEmptyException;
  public int readInt2() throws BufferEmptyException;
  public int readUnsignedShort() throws BufferEmptyException;

  public long readLong2() throws BufferEmptyException;

  public String readUTF() throws BufferEmptyException;
  
  /**
   * Returns a DataInputAdapter, so the record can be used wherever an AbstractByteInput is
   * expected.
   */
  public DataInputAdapter readRecord();

  /**
   * The free space: how many bytes can be written without growing.
   */
  public int readVarInt();

  public int readRange(byte[] buffer, int offset, int length);
  public int readInt() throws BufferEmptyException;
  public short readShort() throws BufferEmptyException;
  public String readReason();
  public int size();
  public long skip(long bytes);
  public long offset();
  public boolean atEnd();
  public boolean isEndOfStream();
  public byte peek(int offset);
  public int indexOf(byte[] pattern, int from);
  public byte[] read(int offset, int length);
  public OctoBuffer readSlice(int spare);
  public OctoBuffer copyUpTo(int spare);

  /**
   * The backing array; hasArray() tells whether the readable bytes wrap around its end, from
   * arrayOffset() to the end and on from 0 to arrayLimit().
   */
  public byte[] array();
  public boolean hasArray();
  public int arrayOffset();
  public int arrayLimit();

}
