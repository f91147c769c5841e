/*
 * Renders any text appender as a string by copying it into a fresh CharArray.
 */
package prirono.util;

public abstract class AbstractTextSource implements TextAppender
{
  public final @Override String toString()
  {
    return copyTo(new CharArray()).toString();
  }

}
