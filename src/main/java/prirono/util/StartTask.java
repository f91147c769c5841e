/*
 * Runnable that calls start on its target when run; toString names the target.
 */
package prirono.util;

import prirono.Startable;

public class StartTask implements Runnable {
  
  private final Startable target;
  
  StartTask (Startable target) {
    this.target = target;
  }


  @Override
  public void run () {
    target.start ();
  }


  @Override
  public String toString () {
    return "arStart of " + target;
  }
}
