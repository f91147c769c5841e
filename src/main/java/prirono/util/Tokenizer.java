package prirono.util;

/**
 * Splits strings into tokens.
 */
public final class Tokenizer {

  /** See {@link CharsetUtil#split}. */
  public static String[] split(String text, char separator, boolean exact) {
    return CharsetUtil.split(text, separator, exact);
  }

  private Tokenizer() {
  }
}
