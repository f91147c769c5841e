/*
 * Runnable that, when run, registers the stored SyncStatus with the stored ShutdownRegistry; the
 * package-private constructor sets both, and toString names them.
 */
package prirono.util;

import prirono.syncexec2.ShutdownRegistry;
import prirono.syncexec2.SyncStatus;

public class StopTask2 implements Runnable {
  private final ShutdownRegistry target;
  private final SyncStatus reason;

  StopTask2(ShutdownRegistry target, SyncStatus reason) {
    this.target = target;
    this.reason = reason;
  }

  @Override
  public void run() {
    target.register(reason);
  }

  @Override
  public String toString() {
    return "arStop for "+target + " with reason "+reason;
  }
}
