package prirono.util;

/**
 * Thrown when a text value, such as an address or a subnet list, does not parse.
 */
public class ParseException extends ChainedException {

  public ParseException(final String text) {
    super(text);
  }
}
