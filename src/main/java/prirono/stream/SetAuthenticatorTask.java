package prirono.stream;

import prirono.Logger;
import prirono.osa2.listeners.StreamingAuthenticator;

/**
 * Logs the call and stores the given authenticator on the player's core session, replacing any
 * earlier one.
 */
public class SetAuthenticatorTask implements Runnable {
	final StreamPlayer player;
	private final StreamingAuthenticator authenticator;
	
	SetAuthenticatorTask(StreamPlayer player, StreamingAuthenticator authenticator) {
		this.player = player;
		this.authenticator = authenticator;
	}
	
	public void run() {
		Logger.logLevel((Object) "setStreamingAuthenticator called", 15, "stmplw");
		StreamPlayer.coreOf(player).streamingAuthenticator = authenticator;
	}
}
