/*
 * Encodes appended text as UTF-8 bytes into an OctoBuffer. Code points go through writeUtf8Char,
 * chars below 0x80 are written as single bytes, and strings go to the buffer's own writeString.
 * The buffer is public and can be supplied or created fresh. writeTo forwards to it, and toString
 * shows the buffer's description rather than the text.
 */
package prirono.util;

public final class Utf8Writer extends AbstractTextAppender implements ByteVisitor
{
  public final OctoBuffer output;

  @Override public AbstractTextAppender appendCodePoint(int cp)
  {
    writeUtf8Char(output,cp);
    return this;
  }

  public static void writeUtf8Char(OctoBuffer buffer, int c)
  {
    // The branches give one to four bytes. For example, 233 (U+00E9) takes the two-byte path:
    // 192+(233>>6)=0xC3, then (233&63)|128=0xA9.
    if (c<=0x7f)
      buffer.writeByte(c);
    else
    {
      if (c<=0x7ff)
        buffer.writeByte((c>>6)+192);
      else
      {
        if (c<=0xffff)
          buffer.writeByte((c>>12)+224);
        else
        {
          buffer.writeByte((c>>18)+240);
          buffer.writeByte(((c>>12) & 63) | 128);
        }
        buffer.writeByte(((c>>6) & 63) | 128);
      }
      buffer.writeByte((c & 63) | 128);
    }
  }

  @Override public AbstractTextAppender appendChar(char c)
  {
    if (c<0x80)
      output.writeByte(c);
    else
      writeUtf8Char(output,c);
    return this;
  }

  @Override public int writeTo(ByteSink sink)
  {
    return output.writeTo(sink);
  }

  @Override protected void reserve(int len){output.reserve(len);}

  public Utf8Writer(OctoBuffer buffer)
  {
    output=buffer;
  }
  public Utf8Writer() { this(new OctoBuffer()); }
  

  @Override public String toString()
  {
    return output.describe();
  }

  @Override public AbstractTextAppender appendString(String s)
  {
    output.writeString(s);
    return this;
  }
}
