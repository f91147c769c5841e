/*
 * Decodes UTF-8 bytes into chars. A byte below 0x80 passes through directly, a lead byte of a two-
 * to four-byte sequence goes through decodeMultiByte, and a pushed-back char is returned before
 * any byte is read.
 */
package prirono.util;

public final class Utf8Reader extends AbstractByteReader {

  @Override
  public char readChar () throws ChainedException {
    final char res;

    if (pushback != '\0') {
        res = pushback;
        pushback = '\0';
    }
    else {
      int raw = readByte ();
      if (raw < 0x80) { // single byte code point
          res = (char) raw;
      }
      else {
          res = decodeMultiByte (raw);
      }
    }
    return res;
  }


  /**
   * Cleared as soon as a multibyte sequence begins.
   */
  private boolean atBoundary = true;


  char decodeMultiByte (int raw) throws ChainedException
  {
    final char res;
    try {
      atBoundary = false;
      int raw0 = raw;
      if (raw < 0xC0)
        return fail ("Illegal UTF-8 start " + raw0);
      else {
        int count;
        int minValue;
        // The lead byte decides how many continuation bytes follow and the smallest code point
        // that sequence length may encode.
        if (raw < 0xE0) {
          minValue = 0x80;
          count = 1;
        }
        else if (raw < 0xF0) {
          minValue = 0x800;
          count = 2;
        }
        else if (raw < 0xF8) {
          minValue = 0x10000;
          count = 3;
        }
        else {
          return fail ("Illegal UTF-8 start " + raw0);
        }
        // The shift binds before the and, so the mask is 0x1F, 0x0F or 0x07. For example, C3 A9
        // gives 3, and then 3<<6 | 0x29 = 0xE9.
        int codePoint = raw & 0x3F >> count;
        for (int i = count; --i >= 0;) {
          raw = readByte ();
          // A byte outside 0x80 to 0xBF ends the sequence. An ASCII byte is handed on as itself,
          // and any other byte as U+FFFD.
          if (raw < 0x80 || raw >= 0xC0) {
            char ch = raw < 0x80 ? (char) raw : '\uFFFD';
            return handleBadByte (ch, "Illegal UTF-8 continuation " + raw);
          }
          codePoint = codePoint << 6 | raw & 0x3F;
        }
        // A zero from a two-byte sequence (C0 80) is accepted. Other overlong forms throw unless
        // the reader is lenient.
        if (codePoint < minValue && (codePoint != 0 || minValue != 0x80) && !lenient)
          throw new ChainedException ("Overlong UTF-8 encoding of " + codePoint);
        else {
          res = toChar (codePoint);
        }
      }
    } catch (BufferEmptyException ex) {
      // In lenient mode the end-of-input exception passes through unchanged; otherwise it becomes
      // a ChainedException.
      if (lenient) {
        throw ex;
      }
      else {
        throw new ChainedException ("EOF in the middle of an UTF sequence");
      }
    }
    return res;
  }


  public Utf8Reader (CharSource2 source, boolean atBoundary) {
    super (source);
    this.atBoundary = atBoundary;
  }


  @Override
  public boolean isAtBoundary ()
  {
    return atBoundary;
  }

}
