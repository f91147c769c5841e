/*
 * Runnable form of playOndemandPermilPosition: it calls the player core's playAtPosition with mode
 * 6. The int permil value is widened to the long position argument.
 */
package prirono.stream;

import prirono.Logger;

public class PlayOnDemandPermilTask implements Runnable {
  final StreamPlayer player;
  /**
   * Not range-checked here, so any int is passed on as given.
   */
  private final int permil;
    @Override
    public void run() {
        Logger.logLevel( "playOndemandPermilPosition(" + permil + ") called",
                15, "stmplw");
        StreamPlayer.coreOf(player).playAtPosition(
                (byte) 6, permil);
    }
    PlayOnDemandPermilTask(StreamPlayer player, int permil) {
        this.player = player;
        this.permil = permil;
    }
}
