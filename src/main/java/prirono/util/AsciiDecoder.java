/*
 * Decodes bytes as 7-bit ASCII. Values below 128 become chars directly; any higher value goes to
 * reportInvalid, whose return is used as the char.
 */
package prirono.util;

/**
 * Decodes 7 bit ascii characters from a byte stream.
 */
public final class AsciiDecoder extends AbstractByteReader {

  @Override
  public char readChar() throws ChainedException {
    final int result = source.readChar();
    if (result < 128) {
      return (char) result;
    } else {
      return reportInvalid((char) result, "Not 7-bit ASCII: " + result);
    }
  }

  public AsciiDecoder(final CharSource2 source) {
    super(source);
  }
}
