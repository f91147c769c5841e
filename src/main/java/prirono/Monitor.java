package prirono;

public abstract class Monitor {
  /**
   * Waits on this monitor; an interrupt is logged and ends the wait.
   * @param time wait time in milliseconds, 0 for no limit
   */
  public final void timedWait (final long time) {
    if (time < 0L) Assert.logAssertion (false, "Negative wait parameter");
    try {
      wait (time);
    }
    catch (final InterruptedException ie) {
      // The interrupt is swallowed and the wait ends early.
      Logger.logFull (ie, null, 5, "Unexpected interrupt");
    }
  }

  /**
   * Caller must hold this monitor.
   */
  public final void signal() { notify(); }
  public final void signalAll() { notifyAll(); }
  public final void awaitForever() { timedWait (0L); }

  public static Monitor create (final Object same) { return new LockObject (same); }
  public static Monitor createNamed (final Object same,
                                     final String name) { return new NamedValue2 (same, name); }
}
