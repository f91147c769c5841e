package prirono.util;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Base of the decoders that turn a byte source (whose readChar returns the next unsigned byte)
 * into characters.
 */
public abstract class AbstractByteReader extends CharSource {

  /**
   * The 96 characters of ISO-8859-n for the bytes 0xA0 to 0xFF, indexed by n; null where the
   * platform does not know the character set.
   */
  static final String[] charTables = new String[17];

  static {
    final byte[] high = new byte[96];
    for (int i = 0; i < high.length; i++) {
      high[i] = (byte) (0xA0 + i);
    }
    for (int n = 1; n < charTables.length; n++) {
      final String name = "ISO-8859-" + n;
      if (Charset.isSupported(name)) {
        charTables[n] = new String(high, Charset.forName(name));
      }
    }
  }

  protected final CharSource2 source;

  /** The low surrogate still to be returned after a supplementary code point, or '\0'. */
  protected char pushback;

  /** If set, invalid input decodes to a substitute character instead of failing. */
  protected boolean lenient;

  protected AbstractByteReader(final CharSource2 source) {
    this.source = source;
  }

  /** The next byte; at the end of the input this throws {@link BufferEmptyException}. */
  protected final int readByte() throws ChainedException {
    return source.readChar();
  }

  /** The next byte of a character that has been started; the input may not end here. */
  protected final int nextByte() throws ChainedException {
    try {
      return source.readChar();
    } catch (BufferEmptyException e) {
      if (lenient) {
        throw e;
      }
      throw new ChainedException("EOF in the middle of a character");
    }
  }

  protected final int nextUnsignedByte() throws ChainedException {
    return nextByte() & 0xFF;
  }

  /** Returns c in lenient mode; otherwise fails with the message. */
  protected final char reportInvalid(final char c, final String message) throws ChainedException {
    if (lenient) {
      return c;
    }
    throw new ChainedException(message);
  }

  protected final char handleBadByte(final char c, final String message) throws ChainedException {
    return reportInvalid(c, message);
  }

  protected final char fail(final String message) throws ChainedException {
    return reportInvalid('\uFFFD', message);
  }

  /**
   * Returns the code point as a char. A supplementary code point gives its high surrogate, and
   * the low one is kept in {@link #pushback} for the next read.
   */
  protected final char toChar(final int codePoint) throws ChainedException {
    if (codePoint >= 0 && codePoint < 0x10000) {
      return (char) codePoint;
    }
    if (codePoint >= 0x10000 && codePoint <= 0x10FFFF) {
      pushback = Character.lowSurrogate(codePoint);
      return Character.highSurrogate(codePoint);
    }
    return fail("Invalid code point " + codePoint);
  }

  @Override
  public boolean atEnd() {
    return pushback == '\0' && !source.hasMore();
  }

  /** Tells if no character has been decoded in a way that another encoding would read otherwise. */
  public boolean isAtBoundary() {
    return true;
  }

  @Override
  public boolean canChangeEncoding() {
    return isAtBoundary();
  }

  @Override
  public CharSource switchEncoding(final String name) throws UnsupportedEncodingException {
    return canChangeEncoding() ? useDelegate(forName(name, source)) : null;
  }

  /** Makes the given decoder go on where this one stops; it keeps this one's leniency. */
  CharSource useDelegate(final CharSource delegate) {
    if (delegate instanceof AbstractByteReader) {
      ((AbstractByteReader) delegate).lenient |= lenient;
    }
    return delegate;
  }

  /** Returns a decoder for the named character set reading from the given bytes. */
  static CharSource forName(final String name, final CharSource2 source) throws UnsupportedEncodingException {
    final String n = CharsetUtil.toLowerCase(name.trim()).replace('_', '-');
    if (n.equals("utf-8") || n.equals("utf8")) {
      return new Utf8Reader(source, true);
    } else if (n.equals("us-ascii") || n.equals("ascii")) {
      return new AsciiDecoder(source);
    } else if (n.equals("utf-16")) {
      return new AutoDetectDecoder((byte) 3, source);
    } else if (n.equals("utf-16be")) {
      return new BigEndianCharReader(source);
    } else if (n.equals("utf-16le")) {
      return new LittleEndianCharReader(source);
    } else if (n.equals("utf-32") || n.equals("ucs-4")) {
      return new AutoDetectDecoder((byte) 4, source);
    } else if (n.equals("utf-32be")) {
      return new Ucs4BeReader(source);
    } else if (n.equals("utf-32le")) {
      return new Ucs4LeReader(source);
    } else if (n.equals("latin1")) {
      return new Iso8859Decoder(1, source);
    } else if (n.startsWith("iso-8859-") || n.startsWith("iso8859-")) {
      try {
        return new Iso8859Decoder(Integer.parseInt(n.substring(n.lastIndexOf('-') + 1)), source);
      } catch (NumberFormatException e) {
        throw new UnsupportedEncodingException(name);
      }
    }
    throw new UnsupportedEncodingException(name);
  }

  /** A decoder that detects the encoding of the bytes from their start. */
  public static CharSource toCharSource(final CharSource2 bytes) {
    return new AutoDetectDecoder(bytes);
  }

  public static CharSource decode(final CharSource2 bytes) {
    return toCharSource(bytes);
  }

  /**
   * Decodes with the charset parameter of the content type, for example "text/xml; charset=utf-8",
   * or detects the encoding if there is none.
   */
  public static CharSource decode(final String contentType, final CharSource2 bytes) throws UnsupportedEncodingException {
    final int at = CharsetUtil.toLowerCase(contentType).indexOf("charset=");
    if (at < 0) {
      return toCharSource(bytes);
    }
    String charset = contentType.substring(at + "charset=".length());
    final int end = charset.indexOf(';');
    if (end >= 0) {
      charset = charset.substring(0, end);
    }
    charset = charset.trim();
    if (charset.length() > 1 && charset.charAt(0) == '"' && charset.endsWith("\"")) {
      charset = charset.substring(1, charset.length() - 1);
    }
    return forName(charset, bytes);
  }
}
