package prirono.util;

/** by implementing this interface, your class provides a method that takes a AbstractTextAppender and
    copies itself into that other class. */
public interface TextAppender
{
  /**
   * AbstractTextSource reads the text back from the returned object, so implementations return the
   * target.
   */
  AbstractTextAppender copyTo(AbstractTextAppender to);
}
