/*
 * When run, logs the name and value, then hands them to the player's session core as an init
 * parameter.
 */
package prirono.stream;

import prirono.Logger;

public class SetOctolinkOptionTask implements Runnable {
	final StreamPlayer streamPlayer;
	private final String name;
	private final String value;
	SetOctolinkOptionTask(StreamPlayer player,String name,String value) {
		this.streamPlayer = player;
		this.name=name;
		this.value=value;
	}

	public void run() {
		Logger.logEvent("Setting octolink option "+name+" to "+value, 15, "stmplw");
		StreamPlayer.coreOf(streamPlayer).putInitParam(name,value);
	}
}
