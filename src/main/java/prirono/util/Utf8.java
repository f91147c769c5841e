package prirono.util;

/**
 * UTF-8 encoding of strings.
 */
public final class Utf8 {

  public static byte[] encode(String text) {
    return StringCodec.encode(text);
  }

  private Utf8() {
  }
}
