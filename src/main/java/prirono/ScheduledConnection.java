/*
 * Listener that accepts tasks to schedule and reports its endpoint and readiness.
 */
package prirono;

import prirono.syncexec2.Listener;

public interface ScheduledConnection extends Listener {
  void schedule(final Runnable task);

  public ConfigElement getEndpoint();

  public boolean isReady();
}
