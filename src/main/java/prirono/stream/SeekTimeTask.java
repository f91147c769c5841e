package prirono.stream;

import prirono.Logger;

/**
 * Starts on-demand playback at the stored time position on the player's core session, passing play
 * type 4.
 */
public class SeekTimeTask implements Runnable {
	final StreamPlayer player;
	private final long position;
	
	SeekTimeTask(StreamPlayer player, long position) {
		this.player = player;
		this.position = position;
	}
	
	public void run() {
		Logger.logLevel((Object) ("playOndemandTimePosition(" + position + ") called"), 15, "stmplw");
		StreamPlayer.coreOf(player).playAtPosition((byte) 4, position);
	}
}
