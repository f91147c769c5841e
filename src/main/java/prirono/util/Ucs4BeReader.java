/*
 * Decodes one char from each four bytes, most significant byte first. A pushed-back char is
 * returned first, without reading bytes.
 */
package prirono.util;

public final class Ucs4BeReader extends AbstractByteReader {

  @Override
  public char readChar () throws ChainedException {
    final char res;
    if (pushback != '\0') {
        res = pushback;
        pushback = '\0';
    }
    else {
      // Bytes b0 to b3 combine as b0<<24 + b1<<16 + b2<<8 + b3, so 00 00 00 41 gives 0x41.
      res = toChar ((readByte () << 24) + (nextUnsignedByte () << 16) + (nextUnsignedByte () << 8)
          + nextUnsignedByte ());
    }
    return res;
  }


  public Ucs4BeReader (CharSource2 source) {
      super (source);
    }

}
