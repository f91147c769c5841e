/*
 * Runnable that, when run, asks the retrying operation to schedule its next attempt.
 */
package prirono.syncexec2;

public class TaskRunner implements Runnable {

  final RetryingOperation target;

  @Override
  public void run() {
    RetryingOperation.scheduleNextOf(target);
  }

  TaskRunner(RetryingOperation target) {
    this.target = target;
  }
}
