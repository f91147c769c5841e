/*
 * Adapts a ByteSink to the OutputStream API by forwarding each single-byte and array write
 * straight to the sink.
 */
package prirono.util;

import java.io.OutputStream;

public final class ByteSinkStream extends OutputStream
{
  private final ByteSink sink;

  public ByteSinkStream(ByteSink sink)
  {
    this.sink=sink;
  }

  @Override public void write(int b)
  {
    // The cast keeps only the low eight bits of b.
    sink.writeByte((byte) b);
  }

  @Override public void write(byte[] b)
  {
    sink.writeBytes(b);
  }

  @Override public void write(byte[] b, int off, int len)
  {
    sink.writeBytes(b,off,len);
  }
}
