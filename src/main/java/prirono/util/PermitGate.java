package prirono.util;

import prirono.Monitor;
import prirono.SystemClock4;

/**
 * A gate guarded by a permit count. awaitResume blocks until the count is positive.
 * awaitResume(long) also returns once the given time has elapsed; a non-positive
 * time waits without a timeout.
 */
public final class PermitGate {

  private final Monitor monitor = Monitor.create(this);
  private int pauseDepth;

  public PermitGate(final int depth) {
    pauseDepth = depth;
  }

  /**
   * With a positive timeout this returns as soon as pauseDepth is positive or the time has run
   * out, whichever comes first. A timeout of zero or less waits without limit.
   */
  public void awaitResume(final long millis) {
    if (millis <= 0) {
      awaitResume();
      return;
    }
    final long mustReturnAt = SystemClock4.currentMillis() + millis;
    long timeLeft = millis;
    synchronized (monitor) {
      for (; ;) {
        if (pauseDepth > 0) {
          return;
        }
        monitor.timedWait(timeLeft);
        // The remaining time is recomputed from the fixed deadline, so early wakeups never stretch
        // the total wait.
        timeLeft = mustReturnAt - SystemClock4.currentMillis();
        if (timeLeft <= 0) {
          return;
        }
      }
    }
  }

  public void resume() {
    synchronized (monitor) {
      // Lowering the count can never release a waiter, so nothing is signalled here.
      pauseDepth--;
    }
  }

  public void pause() {
    synchronized (monitor) {
      pauseDepth++;
      // Waiters block only while the count is zero or below, so only the step up to 1 can release
      // them.
      if (pauseDepth == 1) {
        monitor.signalAll();
      }
    }
  }

  public void awaitResume() {
    synchronized (monitor) {
      for (; ;) {
        if (pauseDepth > 0) {
          return;
        }
        monitor.awaitForever();
      }
    }
  }
}
