package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.TimeInfoListener;

/**
 * Runnable form of requestTimeInfo: it logs the call and then passes the stored listener to the
 * player core's requestTimeInfo, which is looked up when the task runs.
 */
public class TimeInfoRequestTask implements Runnable {
  final StreamPlayer player;
  private final TimeInfoListener listener;
    TimeInfoRequestTask(StreamPlayer player, TimeInfoListener listener) {
        this.player = player;
        this.listener = listener;
    }

    @Override
    public void run() {
      Logger.logLevel( "requestTimeInfo called", 15,"stmplw");
        StreamPlayer.coreOf(player).requestTimeInfo(this.listener);
    }
}
