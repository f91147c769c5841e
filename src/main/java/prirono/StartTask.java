/*
 * Runs the owner's UDP check, then stores a new IntercomComponent on the owner as its listener and
 * starts it.
 */
package prirono;

public class StartTask implements Runnable {
  final SocketSystem owner;

  @Override
  public void run() {
    SocketSystem.runUdpCheck(owner);
    owner.listener = new IntercomComponent(owner.syncComponent, SocksConfig.getSessionState(owner.config));
    owner.listener.start();
  }

  StartTask(SocketSystem socketSystem) {
    owner = socketSystem;
  }
}
