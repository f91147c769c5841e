/*
 * Runnable form of playLatency: it calls the player core's playAtPosition with mode 2, and the
 * stored latency is passed as the position.
 */
package prirono.stream;

import prirono.Logger;

public class PlayLatencyTask implements Runnable {
  final StreamPlayer player;
  /**
   * Passed through unchanged, with no check here on its range.
   */
  private final long latency;
    @Override
    public void run() {
        Logger.logLevel("playLatency(" + latency + ") called",
                15, "stmplw");
        StreamPlayer.coreOf(player).playAtPosition((byte) 2,
                latency);
    }
    PlayLatencyTask(StreamPlayer player, long latency) {
        this.player = player;
        this.latency = latency;
    }

}
