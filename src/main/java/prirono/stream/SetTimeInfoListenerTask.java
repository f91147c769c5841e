/*
 * Stores the time info listener in the player's session core when run; requestTimeInfoOnNewFrame
 * schedules it, and the log text uses that method's name.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.TimeInfoListener;

public class SetTimeInfoListenerTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final TimeInfoListener listener;
	SetTimeInfoListenerTask(StreamPlayer player,TimeInfoListener listener) {
		this.streamPlayer = player;
		this.listener=listener;
	}

	public void run() {
		Logger.logEvent("requestTimeInfoOnNewFrame called", 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).timeInfoListener=listener;
	}
}
