/*
 * When run, logs the name and value, then hands them to the player's session core as a play
 * parameter.
 */
package prirono.stream;

import prirono.Logger;

public class SetPlayAttributeTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final String name;
	private final String value;
	SetPlayAttributeTask(StreamPlayer player,String name,String value) {
		this.streamPlayer = player;
		this.name=name;
		this.value=value;
	}

	public void run() {
		Logger.logEvent("Setting play attribute "+name+" to "+value, 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).putPlayParam(name,value);
	}
}
