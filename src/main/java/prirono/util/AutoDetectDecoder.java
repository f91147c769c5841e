/*
 * Detects a byte stream's encoding from its first bytes and then hands decoding to a delegate:
 * UTF-8, UTF-16 in either byte order, or UCS-4 in either byte order. The state byte decides how
 * the first byte read is interpreted. Once a delegate is stored in pending, every later readChar
 * and switchEncoding goes to it. onDelegate lets subclasses observe each delegate as it is chosen.
 */
package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * AutoDetect is not thread-safe.
 */
public class AutoDetectDecoder extends AbstractByteReader {

  // 0 = initial
  // 1 = Default UTF-8
  // 3 = Checking UTF-16
  // 4 = Checking UTF-32
  byte state;

  private CharSource pending;

  @Override
  public final char readChar() throws ChainedException {
    // Once a delegate exists, it is announced again and reads go straight to it.
    if (pending != null) {
      onDelegate(pending);
      return pending.readChar();
    }
    final int firstByte = source.readChar();
    switch (state) {
      case 0:
        // A leading zero byte means big-endian wide text. A second zero selects UCS-4 BE, with the
        // char built from bytes three and four. Otherwise the second byte is the low half of a
        // UTF-16 BE char.
        if (firstByte == 0) {
          final int secondByte = nextByte();
          if (secondByte == 0) {
            return decodeWithDelegate((char) ((nextByte() << 8) + nextByte()), new Ucs4BeReader(source));
          } else {
            return decodeWithDelegate((char) secondByte, new BigEndianCharReader(source));
          }
        } else if (firstByte < 128) {
          state = 1;
          return (char) firstByte;
        } else if (firstByte == 0xfe) {
          final int secondByte = nextByte();
          if (secondByte != 0xff) {
            throw new ChainedException("Unrecognized byte-order mark");
          }
          return decodeWithDelegate('\ufeff', new BigEndianCharReader(source));
        } else if (firstByte == 0xff) {
          final int secondByte = nextByte();
          if (secondByte != 0xfe) {
            throw new ChainedException("Unrecognized byte-order mark");
          }
          return readUtf16Le();
        } else {
          final Utf8Reader r = new Utf8Reader(source, false);
          final char result = r.decodeMultiByte(firstByte);
          return decodeWithDelegate(result, r);
        }
      case 1:
        // A zero after an ASCII byte means the pair was a UTF-16 LE char; any other byte commits
        // to UTF-8.
        if (firstByte == 0) {
          return readUtf16Le();
        } else {
          final Utf8Reader s = new Utf8Reader(source, true);
          useDelegate(s);
          final char result = firstByte < 128 ? (char) firstByte : s.decodeMultiByte(firstByte);
          return result;
        }
      // In state 3 the two bytes are first read as little-endian. For example, 0x41 0x00 gives
      // 0x0041, which is below 256, so the stream is LE. The bytes 0xFE 0xFF give 0xFFFE, which is
      // a big-endian mark. Any other value of 256 or above throws.
      case 3: {
        if (firstByte == 0) {
          return decodeWithDelegate((char) nextByte(), new BigEndianCharReader(source));
        } else {
          final int result = firstByte | (nextByte() << 8);
          if (result >= 256 && result != 0xfeff) {
            if (result == 0xfffe) {
              return decodeWithDelegate('\ufeff', new BigEndianCharReader(source));
            } else {
              throw new ChainedException("Cannot detect UTF-16 byte order");
            }
          } else {
            return decodeWithDelegate((char) result, new LittleEndianCharReader(source));
          }
        }
      }
      // If the first two bytes are zero, the stream is big-endian and the char comes from bytes
      // three and four. Otherwise bytes three and four must both be zero for little-endian.
      case 4: {
        final int result = firstByte | (nextByte() << 8);
        if (result == 0) {
          return decodeWithDelegate((char) ((nextByte() << 8) | nextByte()), new Ucs4BeReader(source));
        } else if (nextByte() == 0 && nextByte() == 0) {
          return decodeWithDelegate((char) result, new Ucs4LeReader(source));
        } else {
          throw new ChainedException("Cannot detect UTF-32 byte order");
        }
      }
      default:
        throw new RuntimeException("Stange autodetector state " + state);
    }
  }

  /**
   * If the next little-endian char is zero, the input switches to UCS-4 LE and the following char
   * is returned from that reader.
   */
  private char readUtf16Le() throws ChainedException {
    final LittleEndianCharReader s = new LittleEndianCharReader(source);
    final char result = s.readChar();
    if (result != 0) {
      useDelegate(s);
      return result;
    } else {
      return decodeWithDelegate('\ufeff', new Ucs4LeReader(source));
    }
  }

  @Override
  final CharSource useDelegate(final CharSource result) {
    if (result != null) {
      pending = super.useDelegate(result);
      onDelegate(pending);
    }
    return pending;
  }

  @Override
  public final CharSource switchEncoding(final String name) throws UnsupportedEncodingException {
    CharSource result = this;
    if (pending != null) {
      result = useDelegate(pending.switchEncoding(name));
    } else {
      final CharSource delegate = forName(name, source);
      if (delegate instanceof AutoDetectDecoder) {
        if (state == 0) {
          state = ((AutoDetectDecoder) delegate).state;
        } else {
          result = null;
        }
      } else {
        result = delegate != null ? useDelegate(delegate) : null;
      }
    }
    return result;
  }

  /**
   * Copies the source, state and delegate of another decoder.
   */
  protected AutoDetectDecoder(final AutoDetectDecoder delegate) {
    super(delegate.source);
    state = delegate.state;
    pending = delegate.pending;
  }

  /**
   * Creates a decoder starting in the given detection state.
   */
  AutoDetectDecoder(final byte state, final CharSource2 bc) {
    super(bc);
    this.state = state;
  }

  private char decodeWithDelegate(final char result, final CharSource delegate) throws ChainedException {
    useDelegate(delegate);
    // A leading byte-order mark is skipped.
    return result == '\ufeff' ? delegate.readChar() : result;
  }

  public AutoDetectDecoder(final CharSource2 reader) {
    super(reader);
    state = 0;
  }

  /**
   * Called with each new delegate and before every delegated read; it does nothing here.
   */
  protected void onDelegate(final CharSource p) {
  }

  @Override
  public final boolean canChangeEncoding() {
    return pending == null || pending.canChangeEncoding();
  }
}
