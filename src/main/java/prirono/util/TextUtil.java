package prirono.util;

/**
 * Checks on text.
 */
public final class TextUtil {

  /** Tells if every char of the text is ASCII. */
  public static boolean isAsciiOnly(String text) {
    return CharsetUtil.isAscii(text);
  }

  private TextUtil() {
  }
}
