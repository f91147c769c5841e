package prirono;

/**
 * Put meaningsful text instead of plain <code>Object@...</code> text in synchronized error reports.<p>
 *
 */
public final class LockObject extends Monitor {
  /**
   * Must be non-null, or toString throws.
   */
  public final Object target;

  public LockObject(Object of) {
    target=of;
  }

  @Override
  public String toString() {
    return target.toString() + " lock";
  }
}
