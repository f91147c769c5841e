package prirono.util;

/**
 * Turns URLs and paths into their ASCII form.
 */
public final class UrlEscaper {

  public static final UrlEscaper INSTANCE = new UrlEscaper();

  /**
   * Escapes every char outside printable ASCII as %XX of its UTF-8 bytes. A string that needs no
   * escape is returned as the same instance.
   */
  public String asciiForm(String path) {
    return PercentEncoder.NON_CONTROL.encode(path);
  }

  private UrlEscaper() {
  }
}
