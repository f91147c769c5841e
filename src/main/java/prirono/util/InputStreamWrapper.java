/*
 * Adapts a plain InputStream to AbstractByteInput by passing every read, skip, mark, reset,
 * available and close call through unchanged. The constructor is private, so instances come only
 * from wrap.
 */
package prirono.util;

import java.io.IOException;
import java.io.InputStream;

public final class InputStreamWrapper extends AbstractByteInput
{
  private final InputStream stream;

  @Override public void close() throws IOException
  {
    stream.close();
  }

  private InputStreamWrapper(InputStream stream)
  {
    this.stream = stream;
  }

  @Override public void mark(int readLimit)
  {
    stream.mark(readLimit);
  }

  @Override public void reset() throws IOException
  {
    stream.reset();
  }

  @Override public int available() throws IOException
  {
    return stream.available();
  }

  public @Override int read() throws IOException
  {
    return stream.read();
  }

  public @Override long skip(long n) throws IOException
  {
    return stream.skip(n);
  }

  public static AbstractByteInput wrap(InputStream stream)
  {
    return new InputStreamWrapper(stream);
  }

  public @Override int read(byte[] b, int off, int len) throws IOException
  {
    // Per the InputStream contract, this returns -1 at end of stream and may read fewer than len
    // bytes.
    return stream.read(b,off,len);
  }

  @Override public boolean markSupported()
  {
    return stream.markSupported();
  }
}
