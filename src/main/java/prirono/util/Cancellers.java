package prirono.util;

import prirono.syncexec2.ShutdownRegistry;

/**
 * Builds the tasks that cancel work when its owner finishes.
 */
public final class Cancellers {

  private Cancellers() {
  }

  /**
   * The task stops target with STOP_CALLED; owner is only named in its description.
   */
  public static Runnable cancelTask(final ShutdownRegistry target, final Object owner) {
    return new CancelTask(target, owner);
  }

  /** The task closes the stream. */
  public static Runnable closeTask(final prirono.MediaStream stream) {
    return new StreamCloseTask(stream);
  }
}
