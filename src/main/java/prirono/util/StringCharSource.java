package prirono.util;

public final class StringCharSource extends CharSource {

  /**
   * A shared empty source. atEnd is true at once, and readChar always throws.
   */
  public static final CharSource EMPTY = new StringCharSource ("");

  private final String text;

  /** Length of the raw text. Buffer empty as soon as pos reaches this value. */
  private final int length;

  /** Index of the character to be read next */
  private int position;

  public StringCharSource (String text)
  {
    this.text = text;
    this.length = text.length ();
    this.position = 0;
  }

  /**
   * Returns the next character in the input.  If the end of the input has been reached, an
   * exception is thrown.
   *
   * @exception BufferEmptyException if end of input has been reached
   */
  @Override
  public char readChar () throws BufferEmptyException {
    // Reading past the end throws BufferEmptyException, which PositionedCharReader turns into EOF.
    if (position >= length) {
      throw new BufferEmptyException ();
    }
    return text.charAt (position++);
  }

  @Override
  public boolean atEnd () {
    return position >= length;
  }

}
