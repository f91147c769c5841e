/*
 * Runnable form of requestPlay: it calls the player core's playAtPosition with mode 1 and a
 * position of 0.
 */
package prirono.stream;

import prirono.Logger;

public class PlayRequestTask implements Runnable {
  final StreamPlayer player;
    PlayRequestTask(StreamPlayer player) {
        this.player = player;
    }

    @Override
    public void run() {
      Logger.logLevel( "requestPlay() called", 15,"stmplw");
      StreamPlayer.coreOf(player).playAtPosition((byte) 1, 0L);
    }
}
