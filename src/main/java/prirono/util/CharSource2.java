package prirono.util;

/**
 * Source of characters whose reads throw {@link prirono.util.ChainedException}s.
 */
public interface CharSource2 {

  /** Reads the next char in the input stream, and moves forward. */
  int readChar() throws ChainedException;

  /** Tells if there is more data to read from this stream. */
  boolean hasMore();
}
