package prirono.util;

import java.io.File;

/**
 * Abstract base class for all locations that can identify a specific input position.
 */
public abstract class SourceLocation2 implements NamedSource {

  /**
   * Move the given number of lines forward.
   */
  public SourceLocation2 advance (int n) {
    // A plain location has no lines, so moving forward returns the same location.
    return this;
  }


  /** This is already the source location */
  @Override
  public final SourceLocation2 getSource () {
    return this;
  }


  public File getFile () {
    // Null means no file is behind this location. CompositeLocation then falls back to its first
    // part.
    return null;
  }

  /** Move to the beginning of the next line */
  public SourceLocation2 nextLine () {
    return advance (1);
  }


  @Override
  public final String toString () {
    return describe ();
  }

}
