package prirono.syncexec2;

/** This class is useful to do the same thing as DelegatingStatus, but also shutdown */
public abstract class DelegatingEvent extends DelegatingStatus implements ShutdownEndpoint {

  /** Register the status at the target */
  @Override
  public void register(SyncStatus status) {
    target().register(status);
  }

  /** Register the stop-called status */
  @Override
  public final void requestShutdown() {
    // A shutdown request means registering STOP_CALLED at the target.
    register(SyncStatus.STOP_CALLED);
  }

  /** Cause shutdown when the target is shutdown */
  @Override protected final ShutdownState getDelegate() {
    // This event is shut down exactly when the target is.
    return target();
  }

  /** Return the effective target */
  protected abstract ShutdownEndpoint target();
}
