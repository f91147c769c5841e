/*
 * Runnable wrapper that asks the controller for a throttled new session when run.
 */
package prirono.stream;

public class PendingCallTask implements Runnable {
  final StreamSession controller;

  @Override
  public void run() {
    controller.throttledNewSession();
  }
    PendingCallTask(StreamSession controller) {
        this.controller = controller;
    }
}
