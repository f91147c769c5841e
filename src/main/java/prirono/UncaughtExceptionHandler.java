package prirono;

import prirono.jvm.Diagnostics;
import prirono.util.AtomicFlag;

/** Handles any exceptions that escape from a runnable run on an
 * {@code OctoThread}. It logs them, starts a shutdown log thread
 * once, and then exits the JVM.
 */
public final class UncaughtExceptionHandler {
  private static final AtomicFlag shutdownGuard =
      new AtomicFlag (false);
  private static final ThrowingRunnable shutdownHandler =
      new ExitHandler();

  public void uncaughtException (final OctoThread2 t, final Throwable t2) {
    try {
      Logger.logFull (t2, "In OctoThread default uncaughtException handler",
                ClassifiedException.getErrorCode (t2), "octothread");
      // Only the first exception starts the shutdown thread; later ones are just logged.
      if (shutdownGuard.getAndSet (true)) return;
      if (t2 instanceof OutOfMemoryError) {
        Logger.logLevel (Diagnostics.describeJvm(), 15,
                  "octothread");
      }

      new OctoThread2 ("shutdownlog", shutdownHandler).start();
    }
    catch (final Throwable t3) {
      // Any failure while handling exits at once.
      SystemClock4.exit (0);
    }

    // Gives the log thread 30000 ms before exiting.
    OctoThread2.sleepThreadLong (30000);  SystemClock4.exit (0);
  }

}
