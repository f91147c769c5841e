/*
 * Frees one active slot on the owning throttled runner, clears its scheduled flag and runs the
 * next task. If nothing was scheduled again, it cancels the runner's timeout task.
 */
package prirono.syncexec2;

public class RetryTask
  implements Runnable
{
  final ThrottledRunner owner;

  @Override
  public void run()
  {
    owner.activeCount--;
    owner.scheduled = false;
    ThrottledRunner.runNext(owner);
    if (!owner.scheduled)
    {
      owner.component.unschedule(ThrottledRunner.getTimeoutTask(owner));
    }
  }

  RetryTask(ThrottledRunner throttledRunner)
  {

    owner = throttledRunner;
  }
}
