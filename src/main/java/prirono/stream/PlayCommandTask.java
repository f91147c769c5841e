/*
 * Runnable wrapper that forces the controller's player into status 5 when run.
 */
package prirono.stream;

public class PlayCommandTask implements Runnable {
  final StreamSession controller;

  @Override
  public void run() {
    StreamSession.getPlayer(controller).forceStatus((byte) 5);
  }
  PlayCommandTask(StreamSession controller) {
      this.controller = controller;
  }
}
