package prirono.util;

/**
 * A growing string that the append calls of {@link TextBuilder} write into.
 */
public final class StringBuf extends TextBuilder {

  private final StringBuilder text = new StringBuilder();

  @Override
  public AbstractTextAppender appendChar(char c) {
    text.append(c);
    return this;
  }

  @Override
  public AbstractTextAppender appendString(String s) {
    text.append(s);
    return this;
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
