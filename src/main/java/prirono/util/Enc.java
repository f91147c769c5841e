package prirono.util;

/**
 * The encoding of text written to files.
 */
public final class Enc {

  /** The UTF-8 bytes of the text. */
  public static byte[] encode(String text) {
    return StringCodec.encode(text);
  }

  private Enc() {
  }
}
