package prirono.util;

/**
 * Thrown when received or stored bytes do not decode to what was expected.
 */
public class DecodeException extends ChainedException {

  public DecodeException(final String text) {
    super(text);
  }
}
