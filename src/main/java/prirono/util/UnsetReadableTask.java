/*
 * Runnable that, when run, clears the target packet's read handler by passing null; the stored
 * Stoppable is used only in toString.
 */
package prirono.util;

import prirono.PacketBase;
import prirono.Stoppable;

public class UnsetReadableTask implements Runnable { 
  private final PacketBase target;

  private final Stoppable readable;

  UnsetReadableTask(PacketBase target, Stoppable readable) {
    this.target = target;
    this.readable = readable;
  }

  @Override
  public void run() {
    target.removeReadHandler((Stoppable) null);
  }

  @Override
  public String toString() {
    return "arUnsetReadable of " + this.readable + " from " + this.target;
  }
}
