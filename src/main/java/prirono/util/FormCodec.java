package prirono.util;

/**
 * Encodes the names and values of HTML form data (application/x-www-form-urlencoded).
 */
public final class FormCodec {

  public static final FormCodec DEFAULT = new FormCodec(PercentEncoder.URL_SAFE);

  private final PercentEncoder encoder;

  private FormCodec(PercentEncoder encoder) {
    this.encoder = encoder;
  }

  /** Appends the text with spaces as '+' and other reserved characters as %XX. */
  public AbstractTextAppender encode(AbstractTextAppender out, String text) {
    return encoder.encodeTo(out, text);
  }
}
