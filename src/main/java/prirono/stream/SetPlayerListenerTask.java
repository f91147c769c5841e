/*
 * When run, logs the call and stores the player listener in the player's session core, replacing
 * any earlier listener; null is stored as is.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.StreamPlayerListener;

public class SetPlayerListenerTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final StreamPlayerListener listener;
	SetPlayerListenerTask(StreamPlayer player,StreamPlayerListener narrow) {
		this.streamPlayer = player;
		this.listener=narrow;
	}

	public void run() {
		Logger.logEvent("setListener called", 15, "stmplw");
		
		
		StreamPlayer.coreOf(streamPlayer).streamPlayerListener = listener;
	}
}
