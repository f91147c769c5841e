package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * Source of decoded characters. Reading past the end throws {@link BufferEmptyException}; a
 * byte decoder may be switched to another character set while that is still safe.
 */
public abstract class CharSource {

  /** Reads the next character and moves forward. */
  public abstract char readChar() throws ChainedException;

  /** Tells if the input is known to be used up. */
  public abstract boolean atEnd();

  /** Tells if {@link #switchEncoding} may still be called. */
  public boolean canChangeEncoding() {
    return false;
  }

  /**
   * Returns a source that reads the rest of the input in the named character set, or null if
   * that is not possible here.
   */
  public CharSource switchEncoding(final String name) throws UnsupportedEncodingException {
    return null;
  }
}
