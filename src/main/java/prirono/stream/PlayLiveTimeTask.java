/*
 * Runnable form of playLiveTimePosition: it calls the player core's playAtPosition with mode 3 and
 * the stored time.
 */
package prirono.stream;

import prirono.Logger;

public class PlayLiveTimeTask implements Runnable {
  final StreamPlayer player;
  private final long time;
  PlayLiveTimeTask(StreamPlayer player, long time) {
      this.player = player;
      this.time = time;
  }

  @Override
  public void run() {
      Logger.logLevel( "playLiveTimePosition(" + time + ") called", 15, "stmplw");
    StreamPlayer.coreOf(player).playAtPosition((byte) 3, time);
  }
}
