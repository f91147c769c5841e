package prirono.stream;

import prirono.Logger;

/**
 * Forwards the stored values to the core session's setAuthorization; the second value becomes the
 * auth hash, so a null there is reported as a problem.
 */
public class SetAuthorizationTask implements Runnable {
	final StreamPlayer player;
	private final String username;
	private final String password;
	
	SetAuthorizationTask(StreamPlayer player, String username, String password) {
		this.player = player;
		this.username = username;
		this.password = password;
	}
	
	public void run() {
		Logger.logLevel((Object) "setAuthorization called", 15, "stmplw");
		StreamPlayer.coreOf(player).setAuthorization(username, password);
	}
}
