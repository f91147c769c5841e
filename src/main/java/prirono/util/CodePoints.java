package prirono.util;

/**
 * Helpers for Unicode code points.
 */
public final class CodePoints {

  /** The code point as a string of one char, or of a surrogate pair above U+FFFF. */
  public static String asString(int codePoint) {
    return new String(Character.toChars(codePoint));
  }

  private CodePoints() {
  }
}
