package prirono.syncexec2;

/** DelegatingEvent that also delegates the operation methods */
public abstract class DelegatingEventBase extends DelegatingEvent implements Operation {

  @Override
  public final boolean isIdle() {
    // Idle state, component and deferral are all taken from the operation target.
    return operationTarget().isIdle();
  }

  @Override
  public final SyncTSComponent getComponent() {
    return operationTarget().getComponent();
  }

  @Override
  public final boolean withdrawTask(Runnable task) {
    return operationTarget().withdrawTask(task);
  }

  /** Override delegate handling to include task handling */
  @Override protected ShutdownEndpoint target() {
    // Shutdown delegation also goes to the operation target, so both views share one target.
    return operationTarget();
  }

  @Override
  public final boolean runOrDefer(Runnable task) {
    // Returns the target's result: true if the task was deferred.
    return operationTarget().runOrDefer(task);
  }

  /** Return the effective target */
  protected abstract Operation operationTarget();
}
