/*
 * Thread body that blocks until a process exits and then runs the onExit action.
 */
package prirono.util;

import prirono.Logger;
import prirono.OctoThread2;
import prirono.syncexec2.Action;

public class ProcessWaiter extends OctoThread2 {

  private final Process process;
  private final Action onExit;

  @Override
  public void execute() {
    try {
      process.waitFor();
    } catch (InterruptedException e) {
      Logger.logFull(e, "Unexpected interrupted exception", 5, "Closure");
    }
    onExit.run();
  }

  ProcessWaiter(final String name, final Process p, final Action onExit) {
    super(name);
    this.process = p;
    this.onExit = onExit;
  }
}
