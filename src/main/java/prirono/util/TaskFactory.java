package prirono.util;

import prirono.Assert;
import prirono.ConnectionEndpoint;
import prirono.Executable;
import prirono.Startable;
import prirono.collect.util.BaseCollection;
import prirono.collect.util.BaseMap;
import prirono.collect.util.MultiValueMap;
import prirono.syncexec2.Action;
import prirono.syncexec2.Operation;
import prirono.syncexec2.ResultHandler;
import prirono.syncexec2.ShutdownEndpoint;
import prirono.syncexec2.ShutdownRegistry;
import prirono.syncexec2.ShutdownState;
import prirono.syncexec2.Stoppable;
import prirono.syncexec2.SyncStatus;

public final class TaskFactory {

  /**
   * Returns an Action, unlike most factories here, which return Runnable.
   */
  public static Action createStopTask(final Stoppable component, final SyncStatus s) {
    return new StopTask(component, s);
  }

  /**
   * Create a task to remove a (key,value) pair from a multi-value map.
   *
   * @param container The map.
   * @param key       The key to remove.
   * @param value     The value to remove.
   */
  public static Runnable createRemoveEntryTask(final MultiValueMap container, final Object key, final Object value) {
    return new RemoveEntryTask(container, key, value);
  }

  /**
   * Creates a new task for the specified <code>Executable</code>.
   *
   * @param closure The Executable to be handled.
   */
  public static Runnable createClosureTask(final Executable closure) {
    return new ClosureRunnable(closure);
  }

  /**
   * Create a new task to remove a key from a map.
   *
   * @param map The map from which the key will be removed.
   * @param key The key which should be removed.
   */
  public static Runnable createRemoveTask(final BaseMap map, final Object key) {
    return new RemoveTask(map, key);
  }

  public static Runnable createCollectionRemoveTask(final BaseCollection translated, final Object e) {
    return new RemoveTask2(translated, e);
  }

  public static Runnable createRegistryStopTask(final ShutdownRegistry reg, final SyncStatus e) {
    // Checked here so a null registry fails when the task is created rather than when it runs.
    if (reg == null) {
      throw new NullPointerException();
    } else {
      return new StopTask2(reg, e);
    }
  }


  public static Runnable createNevermindTask(final ResultHandler handler, final ShutdownEndpoint endpoint) {
    return new NevermindTask(handler, endpoint);
  }

  public static Runnable createRegistryStopTask(final ShutdownRegistry registry) {
    // Uses SyncStatus.STOP_CALLED as the default status.
    return createRegistryStopTask(registry, SyncStatus.STOP_CALLED);
  }

  public static Runnable createDrainTask(final prirono.PacketBase socket) {
    // Runs when draining has not finished in time: the socket is stopped undrained.
    return createRegistryStopTask(socket);
  }

  public static void waitForProcess(final Process p, final Action onExit) {
    // Every call starts a new thread that blocks until the process exits. onExit runs on that
    // thread.
    final ProcessWaiter waiter = new ProcessWaiter("process waiting", p, onExit);
    waiter.start();
  }

  public static Runnable createAsyncResultTask(final ShutdownRegistry registry, final ShutdownEndpoint endpoint) {
    // Both arguments are checked at creation, not when the task runs.
    Assert.requireNonNull(registry);
    Assert.requireNonNull(endpoint);
    // Note that the constructor takes the endpoint first and the registry second.
    return new AsyncResultTask(endpoint, registry);
  }

  public static Runnable createGuardedTask(final Runnable task, final ShutdownState reg) {
    // The guard state comes first in the constructor.
    return new StateGuardedTask(reg, task);
  }

  public static Runnable createGuardedNevermindTask(final ResultHandler handler, final ShutdownEndpoint endpoint) {
    // The endpoint itself serves as the guard state for its nevermind task.
    return createGuardedTask(createNevermindTask(handler, endpoint), endpoint);
  }

  public static Runnable createDispatchTask(final Operation owner, final Runnable task) {
    return new RunnableDispatch(owner, task);
  }

  public static Runnable createUnsetReadableTask(final prirono.PacketBase source, final prirono.Stoppable dest) {
    return new UnsetReadableTask(source, dest);
  }

  public static Action createStopTask(final Stoppable component) {
    return createStopTask(component, SyncStatus.STOP_CALLED);
  }

  public static Runnable createStopClosure(final ShutdownRegistry registry) {
    // Uses the same default status as createRegistryStopTask(registry), but builds a StopEqClosure
    // instead.
    return new StopEqClosure(registry, SyncStatus.STOP_CALLED);
  }

  public static Runnable createStartTask(final Startable component) {
    return new StartTask(component);
  }
}
