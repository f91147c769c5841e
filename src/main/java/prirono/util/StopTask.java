/*
 * Action that, when run, registers its stored sync status with a stoppable target; toString names
 * the target.
 */
package prirono.util;

import prirono.syncexec2.Action;
import prirono.syncexec2.Stoppable;
import prirono.syncexec2.SyncStatus;

public class StopTask implements Action {

  private final Stoppable target;
  private final SyncStatus location;


  StopTask (Stoppable target, SyncStatus location) {
    this.target = target;
    this.location = location;
  }


  @Override
  public void run () {
    target.register (location);
  }


  @Override
  public String toString () {
    return "arStop for " + target;
  }

}
