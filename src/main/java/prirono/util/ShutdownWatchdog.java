/*
 * Runs after a kill attempt: it logs that the child did not die within its limit, then closes the
 * child to finish shutdown.
 */
package prirono.util;

import prirono.Logger;

public class ShutdownWatchdog implements Runnable
{
  final ChildProcess child;
  @Override public void run()
  {
    Logger.log((Object) ("We will complete our shutdown because child process "+ChildProcess.getProcess(child)+" did not seem to die after kill within "+ChildProcess.getLimit(child)),138,"pchild");
    child.close();
  }

  ShutdownWatchdog(ChildProcess child)
  {
    this.child=child;
  }

}
