/*
 * When run, logs the call and stores the metadata listener in the player's session core, replacing
 * any earlier one; null is stored as is.
 */
package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.UMetaDataListener;

public class SetUMetaDataListenerTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final UMetaDataListener listener;
	SetUMetaDataListenerTask(StreamPlayer player,UMetaDataListener listener) {
		this.streamPlayer = player;
		this.listener=listener;
	}
	public void run() {
		Logger.logEvent("setUMetaDataListener called", 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).metaDataListener=listener;
	}
}
