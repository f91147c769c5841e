/*
 * Fills the owner's buffer from its source inside stop(), lowering the owner's minimum and maximum
 * sizes by each read count and calling onFlush after each read.
 */
package prirono.syncexec2;

import prirono.Stoppable;

/** Task reading into the buffer until enough data has arrived */
public class PollingRunnable implements Stoppable {
  @Override
  public void stop() {
    for (;;) {
      int count = BufferedComponent.getSource(owner).readUpTo(BufferedComponent.getBuffer(owner), BufferedComponent.getMaxSize(owner));
      if (count < 0) {
        BufferedComponent.shutdownWith(owner, 40103);
        return;
      } else if (count == 0) {
        // A zero read while the minimum is still above zero returns without shutdown, leaving the
        // owner open for a later call.
        if (BufferedComponent.getMinSize(owner) <= 0)
          BufferedComponent.shutdownWith(owner, 40001);
        return;
      }
      // For example, a minimum of 10 and a read of 4 leaves 6, so the loop reads again unless the
      // owner is shut down.
      BufferedComponent.setMinSize(owner, BufferedComponent.getMinSize(owner) - count);
      BufferedComponent.setMaxSize(owner, BufferedComponent.getMaxSize(owner) - count);
      owner.onFlush();
      if (BufferedComponent.getMinSize(owner) <= 0)
         BufferedComponent.shutdownWith(owner, 40001);
      else if (!owner.isShutdown()) continue;
      break;
    }
  }

  /** Runnable managing the buffer */
  PollingRunnable(BufferedComponent myThread) {
    owner = myThread;
  }

  /** Entity which owns the pipes */
  final BufferedComponent owner;
}
