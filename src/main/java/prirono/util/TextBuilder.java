package prirono.util;

/**
 * An appender whose append calls return the builder itself, so they can be chained.
 */
public abstract class TextBuilder extends AbstractTextAppender {

  @Override
  public TextBuilder append(Object value) {
    appendObject(value);
    return this;
  }

  public TextBuilder appendNumber(long value) {
    appendLong(value);
    return this;
  }
}
