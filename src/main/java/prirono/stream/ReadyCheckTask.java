/*
 * Runs onReady only when the play session has a pull session and that pull session is running.
 * Otherwise it does nothing and does not retry.
 */
package prirono.stream;

public class ReadyCheckTask implements Runnable {
  final PlaySession playSession;
  private final Runnable onReady;

  ReadyCheckTask(PlaySession playSession, Runnable onReady) {
      this.playSession = playSession;
      this.onReady = onReady;
  }
  @Override
  public void run() {
      // The null check comes first because a play session may not yet have a pull session
      // attached.
      if (PlaySession.getPullSession(playSession)!=null) {
        if (PlaySession.getPullSession(playSession).isRunning()) onReady.run();
      }
    }
}
