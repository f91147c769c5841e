/*
 * Runnable form of playOndemandMediaTimePosition: it calls the player core's playAtPosition with
 * mode 5 and the stored media time.
 */
package prirono.stream;

import prirono.Logger;

public class PlayOnDemandMediaTimeTask implements Runnable {
  final StreamPlayer player;
  private final long time;
  PlayOnDemandMediaTimeTask(StreamPlayer player, long time) {
      this.player = player;
      this.time = time;
  }

  @Override
  public void run() {
      Logger.logLevel( "playOndemandMediaTimePosition(" + time + ") called", 15, "stmplw");
    StreamPlayer.coreOf(player).playAtPosition((byte) 5, time);
  }
}
