/*
 * Reads a 16-bit char little-endian: low byte from source.readChar(), high byte from readByte().
 */
package prirono.util;

public final class LittleEndianCharReader extends AbstractByteReader {

  @Override
  public char readChar() throws ChainedException {
    return (char) ( source.readChar() + (readByte() << 8));
  }

  public LittleEndianCharReader(CharSource2 r) {
    super(r);
  }

}
