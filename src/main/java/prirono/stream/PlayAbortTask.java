/*
 * Runnable wrapper that logs the request and then calls abortPlay on the player's core.
 */
package prirono.stream;

import prirono.Logger;

public class PlayAbortTask implements Runnable {
  final StreamPlayer player;
    PlayAbortTask(StreamPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
      Logger.logLevel( "requestPlayAbort called", 15,"stmplw");
      StreamPlayer.coreOf(player).abortPlay();
    }
}
