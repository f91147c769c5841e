package prirono.syncexec2;

/**
 * This handler starts asynchronous work by calling onStart() at the first call to start() and ignores any other call.
 * The method onStart() will never be called if this component is shutdown before calling start
 */
public abstract class StartOnceHandler extends SyncShutdownHandler implements SyncEvents {

  /** This operation has been started at least once */
  private boolean started = false;

  /** Work to do to start work, but only the first time */
  protected abstract void onStart();

  /** Signal that this event should be started. Second and further calls are ignored */
  @Override
  public final void start() {
    // The check and the set happen under the lock, so concurrent start calls run onStart at most
    // once. onStart itself runs outside the lock.
    synchronized(lock) {
      if (started || isShutdown())
        return;
      started = true;
    }
    onStart();
  }
}
