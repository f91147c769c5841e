/*
 * Decodes one char from each four bytes, least significant byte first. A pushed-back char is
 * returned first, without reading bytes.
 */
package prirono.util;

public final class Ucs4LeReader extends AbstractByteReader {

  @Override
  public char readChar () throws ChainedException {
    final char res;
    if (pushback != '\0') {
        res = pushback;
        pushback = '\0';
    }
    else {
      // The first byte read is the lowest, so 41 00 00 00 gives 0x41.
      res = toChar (readByte () + (nextUnsignedByte () << 8) + (nextUnsignedByte () << 16)
          + (nextUnsignedByte () << 24));
    }
    return res;
  }


  public Ucs4LeReader (CharSource2 source) {
      super (source);
    }

}
