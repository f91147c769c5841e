package prirono.util;

/**
 * Reads UTF-16 big-endian input, two bytes per character.
 */
public final class BigEndianCharReader extends AbstractByteReader {

  @Override
  public char readChar() throws ChainedException {
    return (char) ((readByte() << 8) + nextByte());
  }

  public BigEndianCharReader(CharSource2 source) {
    super(source);
  }
}
