/*
 * Runnable that fails its owning connecting socket with the stored status, but only while the
 * owner still reports a running status.
 */
package prirono;

import prirono.syncexec2.Status;

public class DrainTask2 implements Runnable {
  final ConnectingSocket owner;
  private final Status payload;
  @Override
  public void run() {
    if (!owner.hasRunningStatus())
      return;
    owner.fail(payload);
  }
  DrainTask2(ConnectingSocket owner, Status payload) {
    this.owner = owner;
    this.payload = payload;
  }
}
