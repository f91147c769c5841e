package prirono.syncexec2;

import prirono.Assert;
import prirono.Event;
import prirono.util.SpecialEqualClosure;

/**
 * Shutdown event of one component that mirrors an event handled in another component
 */
public final class ShutdownEventFromThread extends DelegatingEvent implements Operation, Preventable, StatusSink {

  /**
   * Mirror an event for use by myThread; the mirror is fed from the target thread
   */
  public static Operation create(SyncTSComponent myThread, SyncTSComponent targetThread, Event source) {

    // The mirror is fed on targetThread by the posted dispatcher. The returned wrapper belongs to
    // myThread.
    ShutdownOpenEvent mirrorShutdown = new ShutdownOpenEvent(source);
    targetThread.scheduleMT(new ComponentDispatcher(source, targetThread, mirrorShutdown));

    return new ShutdownEventFromThread(myThread, mirrorShutdown);
  }

  /** Wrap the shutdown event for the owning component */
  public ShutdownEventFromThread(SyncTSComponent owner, ShutdownEvent shutdownEvent) {
    // Null arguments are reported through checkAssertion, and the fields are still assigned.
    if (owner == null || shutdownEvent == null)
      Assert.checkAssertion(false, "One or more arguments are null");
    this.component = owner;
    delegate = shutdownEvent;
  }

  /** Description for debugging */
  @Override
  public String toString() {
    return "EvtShutdownFromMT(" + delegate + ")";
  }

  /** Return true if this is shutdown */
  @Override
  public boolean isIdle() {
    // Idle exactly when the delegate is idle.
    return delegate.isIdle();
  }

  /** Owning component */
  @Override
  public SyncTSComponent getComponent() {
    return component;
  }

  /** Perhaps defer the task until the delegate shuts down */
  @Override
  public boolean runOrDefer(Runnable runnable) {
    // The runnable is passed together with its component-wrapped form, so a deferred run goes
    // through the owning component.
    return delegate.runOrDefer(new SpecialEqualClosure(runnable, component.wrapTask(runnable)));
  }

  /** Pass the status on to the delegate */
  @Override
  public boolean deliverStatus(Status status) {
    // The delegate must also be a StatusSink, or the cast throws.
    return ((StatusSink) delegate).deliverStatus(status);
  }

  /** Hand the task to the delegate's withdrawShutdownTask */
  @Override
  public boolean withdrawTask(Runnable runnable) {
    // Uses the same wrapping as runOrDefer, but goes through the delegate's withdrawShutdownTask.
    return delegate.withdrawShutdownTask(new SpecialEqualClosure(runnable, component.wrapTask(runnable)));
  }

  /** Get the target of this wrapper */
  @Override protected final ShutdownEndpoint target() {
    return delegate;
  }

  /** Owning component */
  private SyncTSComponent component;

  /** Actual shutdown event */
  private ShutdownEvent delegate;

}
