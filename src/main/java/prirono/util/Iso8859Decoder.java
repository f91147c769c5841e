/*
 * Decodes a single-byte ISO-8859 variant. Bytes below 128 are ASCII, bytes 128 to 159 are handed
 * to reportInvalid, and bytes from 160 up are looked up in the chosen table.
 */
package prirono.util;

import java.io.UnsupportedEncodingException;

public final class Iso8859Decoder extends AbstractByteReader {

  private final String charTable;

  @Override
  public char readChar() throws ChainedException {
    final int result = source.readChar();
    if (result < 128) {
      return (char) result;
    } else if (result < 160) {
      return reportInvalid((char) result, "Invalid ISO-8859-X byte: " + result);      
    } else {
      // The table starts at 0xA0, so byte 0xA0 maps to index 0 and byte 0xFF to index 95.
      return charTable.charAt(result - 0xA0);
    }
  }

  /**
   * Creates a new ISO-8859 decoder from a character table number.
   *
   * @param charTableNumber The index of the table to use.
   */
  public Iso8859Decoder(final int charTableNumber, final CharSource2 source) throws UnsupportedEncodingException {
    super(source);
    // An index outside charTables, or one pointing at a null entry, is rejected as unsupported.
    if (charTableNumber < 0 || charTableNumber >= (charTables.length) || charTables[charTableNumber] == null) {
      throw new UnsupportedEncodingException("ISO_8859_" + charTableNumber);
    } else {
      this.charTable = charTables[charTableNumber];
    }
  }
}
