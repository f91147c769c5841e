package prirono.util;

/**
 * Text form of arrays for log messages.
 */
public final class ArrayFormat {

  /** The elements as "[a, b]". */
  public static String format(Object[] items) {
    return CharsetUtil.toText(items);
  }

  private ArrayFormat() {
  }
}
