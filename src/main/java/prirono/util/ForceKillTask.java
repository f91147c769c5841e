/*
 * Runs when a child process has not died within its timeout. It logs the system state and the
 * reason, destroys the process, and then schedules the child's destroy action after the child's
 * limit delay.
 */
package prirono.util;

import prirono.Logger;
import prirono.platform.Platform;

public class ForceKillTask implements Runnable
{
  final ChildProcess child;
  @Override public void run()
  {
    Platform.get().logSystemState();
    Logger.log((Object) ("We will kill child process "+ChildProcess.getProcess(child)+" because it did not die after a timeout of "+ChildProcess.getTimeout(child)),138,"pchild");
    ChildProcess.getProcess(child).destroy();
    child.component.scheduleAfterDelay((long) ChildProcess.getLimit(child),ChildProcess.getDestroyAction(child));
  }

  ForceKillTask(ChildProcess child_)
  {
    child=child_;
  }
}
