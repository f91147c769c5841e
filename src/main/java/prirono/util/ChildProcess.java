package prirono.util;

import prirono.Logger;
import prirono.syncexec2.ShutdownOperation;
import prirono.syncexec2.SyncTSComponent;

/**
 * <code>ChildProcess</code> is a ShutdownOperation which keeps track of a subprocess.
 * The subprocess is waited for on a separate thread; until the operation is closed
 * it registers itself as a preventor.
 */
public final class ChildProcess extends ShutdownOperation {

  private boolean closed = false;
  private final Runnable destroyAction = new ShutdownWatchdog(this);
  private final Runnable waitAction = new ForceKillTask(this);
  private final Runnable exitAction = new ChildWaitTask(this);
  private final Runnable cleanupAction = new ChildShutdownTask(this);

  private final Process process;
  private final long timeout;
  /**
   * The hard limit given at construction, read through getLimit.
   */
  private final int limit;

  /**
   * These package-level static accessors expose private state to other classes in this package.
   */
  static Process getProcess(final ChildProcess child) {
    return child.process;
  }

  static long getTimeout(final ChildProcess child) {
    return child.timeout;
  }

  public ChildProcess(final SyncTSComponent component, final Process process, final long timeout, final int hardLimit) {
    super(component);
    Logger.logObject((Object) ("Created child process " + process), 15, "pchild");
    this.process = process;
    this.timeout = timeout;
    this.limit = hardLimit;
    // The preventor stays registered until close removes it.
    this.addPreventor((Object) this);
    // exitAction runs as a finalizer of this operation.
    this.addFinalizer(exitAction);
    // This starts a separate thread that blocks until the process exits. cleanupAction then runs
    // through the component's action wrapper.
    TaskFactory.waitForProcess(process, component.toAction(cleanupAction));
  }

  void close() {
    // The closed flag makes close run its body only once, so waitAction and destroyAction are
    // handed to unschedule a single time and the preventor is removed once.
    if (!closed) {
      closed = true;
      component.unschedule(waitAction);
      component.unschedule(destroyAction);
      this.allowShutdown((Object) this);
    }
  }

  static Runnable getDestroyAction(final ChildProcess child) {
    return child.destroyAction;
  }

  static Runnable getWaitAction(final ChildProcess child) {
    return child.waitAction;
  }

  static boolean checkSlot(final ChildProcess child, final int state) {
    return child.shutdownWithCode(state);
  }

  static boolean isClosed(final ChildProcess child) {
    return child.closed;
  }

  static int getLimit(final ChildProcess child) {
    return child.limit;
  }
}
