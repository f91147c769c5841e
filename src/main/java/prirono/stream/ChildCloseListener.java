package prirono.stream;

import prirono.Logger;
import prirono.client.Problem2;

public class ChildCloseListener implements Runnable {
  final StreamSession controller;
  private final AbstractSession session;

  /**
   * Called when a child session closes. If it is the current session, the player is reset and the session is
   * either re-made or the problem is reported.
   */
  @Override
  public void run() {
      Logger.logLevel( "Child session completed listener: the session closed. ", 15, "stmsup");
      // Once the controller is finished nothing happens. Otherwise progress is finished for any
      // child that closes.
      if (!controller.isShutdown()) {
        controller.finishProgress();
        final Problem2 err = Problem2.fromTransport(session,false);
        // The player is reset only when the closed session is still the current one.
        if (session == controller.getPullSession()) {
            Logger.logLevel("The current session shut down with " + err, 15, "stmsup");
            StreamSession.getPlayer(controller).forceStatus(
                    (byte) 0);
            if (controller.system.isConnected()) {
              // A close with no problem, or a problem marked "retry", makes a new session. Other
              // problems are reported. Neither happens while the system is inactive.
              if (err == null || err.hasItem("retry")) {
                Logger.logLevel("We should try to re-make the session.", 15, "stmsup");
                controller.throttledNewSession();
              }
              else controller.notifyProblem(err);
            }
        }
      }
  }
    ChildCloseListener(StreamSession controller, AbstractSession session) {
        this.controller = controller;
        this.session = session;
    }
}
