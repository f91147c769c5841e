package prirono.syncexec2;

import prirono.collect.util.Collection;
import prirono.collect.util.IIterator;

/**
 * Exposes the LifecycleComponent methods as final overrides. It also acts as a status sink through
 * shutdownWith.
 */
public class SyncTSDelegate extends LifecycleComponent implements StatusSink {

  /** Attach a message handler */
  public final void addHandler(Listener messageHandler) {
    super.addChildTask(messageHandler);
  }

  /** Attach a watcher */
  @Override public final boolean attachWatcher(Operation watcher) {
    return super.attachWatcher(watcher);
  }

  /** Add a handler task */
  @Override public final boolean addHandlerTask(ShutdownRegistry set) {
    return super.addHandlerTask(set);
  }

  /** Create a status report task */
  @Override public final Runnable createStatusRunnable(int id) {
    return super.createStatusRunnable(id);
  }

  /** Detach a watcher */
  @Override public final void detachOnError(Operation watcher) {
    super.detachOnError(watcher);
  }

  /** Register the child */
  @Override public final boolean addChildTask(Listener child) {
    return super.addChildTask(child);
  }

  /** Deliver the status to every status sink in the collection */
  public static void fireAll(Collection pending, Status status) {
    // Every element must be a StatusSink, or the cast throws. The results of deliverStatus are
    // ignored.
    for (IIterator it = pending.iterator(); it.hasNext2();)
      ((StatusSink) it.next()).deliverStatus(status);
  }

  /** Add a child but don't start it */
  @Override public final void addChildLater(Listener child) {
    super.addChildLater(child);
  }

  /** Add a runnable */
  @Override public final boolean addRunnable(Runnable work) {
    return super.addRunnable(work);
  }

  /** Add a child with a component name */
  @Override public final void addChild(Listener child, String componentName) {
    super.addChild(child, componentName);
  }

  /** Register an operation */
  @Override public final boolean registerTask(Operation operation) {
    return super.registerTask(operation);
  }

  /** Create a task delivering the status */
  public final Runnable createStatusTask(Status status) {
    return super.createRunnableFor(status);
  }

  public SyncTSDelegate(SyncTSComponent owner) {
    super(owner);
  }

  /** Hand the status over as a shutdown task */
  @Override public final boolean deliverStatus(Status status) {
    // The status is handed to shutdownWith, and its result is returned as the delivery result.
    return super.shutdownWith(status);
  }
}
