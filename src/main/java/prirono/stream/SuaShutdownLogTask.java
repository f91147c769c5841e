/*
 * Logs that a session finished shutting down, tagged with that session's id, when it is run.
 */
package prirono.stream;

import prirono.Logger;

public class SuaShutdownLogTask implements Runnable {
	final AbstractSession abstractSession;
	SuaShutdownLogTask(AbstractSession abstractSession) {
		this.abstractSession = abstractSession;
	}
	public void run() {
		Logger.logEvent("SuaSession completed shutdown.", 15, AbstractSession.getSessionId(abstractSession));
	}
}
