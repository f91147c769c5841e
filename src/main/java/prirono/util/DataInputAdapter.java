/*
 * Presents a ByteStream as an AbstractByteInput by forwarding reads, skips, mark, reset and
 * available to the stream.
 */
package prirono.util;

public final class DataInputAdapter extends AbstractByteInput
{
  private final ByteStream source;

  @Override public int available()
  {
    return source.available();
  }

  @Override public int read()
  {
    // Stays -1 when readChar throws BufferEmptyException, which turns running out of data into the
    // usual end-of-input result.
    int re=-1;
    try
    {
      re= source.readChar();
    }
    catch (BufferEmptyException ex)
    {
    }
    return re;
  }

  @Override public void reset()
  {
    source.resetToMark();
  }

  @Override public void mark(int readLimit)
  {
    // readLimit is not passed on, since the stream's mark takes no limit.
    source.mark();
  }

  public DataInputAdapter(ByteStream source)
  {
    this.source=source;
  }

  @Override public int read(byte[] b, int off, int len)
  {
    return source.read4(b,off,len);
  }

  @Override public boolean markSupported()
  {
    return source.markSupported();
  }

  @Override public long skip(long n)
  {
    return source.skipBytes(n);
  }
}
