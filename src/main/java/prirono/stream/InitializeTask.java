/*
 * Runnable form of initialize: it sets the player core's infoOnly flag from getInfo before calling
 * start, so start sees the chosen mode.
 */
package prirono.stream;

import prirono.Logger;

public class InitializeTask implements Runnable {
  final StreamPlayer player;
  private final boolean getInfo;

  @Override
  public void run() {
      Logger.logLevel( "User called initialize. with getInfo: "+getInfo, 15,"stmplw");
      StreamPlayer.coreOf(player).infoOnly = getInfo;
      StreamPlayer.coreOf(player).start();
    }
    InitializeTask(StreamPlayer player, boolean getInfo) {
        this.player = player;
        this.getInfo = getInfo;
    }
}
