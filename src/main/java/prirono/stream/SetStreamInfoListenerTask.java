/*
 * When run, logs the call and stores the stream info listener in the player's session core,
 * replacing any earlier one; null is stored as is.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.StreamInfoListener;

public class SetStreamInfoListenerTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final StreamInfoListener listener;
	SetStreamInfoListenerTask(StreamPlayer player,StreamInfoListener listener) {
		this.streamPlayer = player;
		this.listener=listener;
	}

	public void run() {
		Logger.logEvent("setMultiStreamInfoListener called", 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).streamInfoListener=listener;
	}
}
