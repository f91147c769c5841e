/*
 * When run, logs the name and value, then hands them to the player's session core as a pull
 * parameter.
 */
package prirono.stream;

import prirono.Logger;

public class SetOpenAttributeTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final String name;
	private final String value;
	SetOpenAttributeTask(StreamPlayer player,String name,String value) {
		this.streamPlayer = player;
		this.name=name;
		this.value=value;
	}

	public void run() {
		Logger.logEvent("Setting open attribute "+name+" to "+value, 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).putPullParam(this.name, this.value);
	}
}
