/*
 * When run, logs the call and stores the stream configuration listener in the player's session
 * core, replacing any earlier one; null is stored as is.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.StreamConfigurationListener;

public class SetStreamConfigurationListenerTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final StreamConfigurationListener listener;
	SetStreamConfigurationListenerTask(StreamPlayer player,StreamConfigurationListener listener) {
		this.streamPlayer = player;
		this.listener=listener;
	}

	public void run() {
		Logger.logEvent("setStreamConfigurationListener called", 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).streamConfigurationListener=listener;
	}
}
