/*
 * A Runnable that registers STOP_CALLED with its ShutdownRegistry each time it runs; owner is kept
 * only for the text toString gives.
 */
package prirono.util;

import prirono.syncexec2.ShutdownRegistry;
import prirono.syncexec2.SyncStatus;

public class CancelTask implements Runnable {
  private final ShutdownRegistry target;
  /**
   * Read only by toString.
   */
  private final Object owner;

  CancelTask(ShutdownRegistry target, Object owner) {
    this.target = target;
    this.owner = owner;
  }

  @Override
  public void run() {
    target.register(SyncStatus.STOP_CALLED);
  }

  @Override
  public String toString() {
    return "arCancel of " + target + " for " + owner;
  }
}
