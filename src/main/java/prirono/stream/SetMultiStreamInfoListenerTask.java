/*
 * When run, logs the call and stores the multi-stream info listener in the player's session core,
 * replacing any earlier one; null is stored as is.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.MultiStreamInfoListener;

public class SetMultiStreamInfoListenerTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final MultiStreamInfoListener listener;
	SetMultiStreamInfoListenerTask(StreamPlayer player,MultiStreamInfoListener listener) {
		this.streamPlayer = player;
		this.listener=listener;
	}

	public void run() {
		Logger.logEvent("setMultiStreamInfoListener called", 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).multiStreamInfoListener=listener;
	}
}
