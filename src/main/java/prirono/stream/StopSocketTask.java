/*
 * Stops the core's handshake socket by registering a completed status, but only when a socket
 * exists and reports running; otherwise it does nothing.
 */
package prirono.stream;

import prirono.Logger;
import prirono.syncexec2.StatusCodes;

public class StopSocketTask implements Runnable {
	final OctoSystem OctoSystem;

	public void run() {
		if(OctoSystem.getHandshakeSocket(this.OctoSystem) != null && OctoSystem.getHandshakeSocket(this.OctoSystem).isRunning()) {
			Logger.logEvent("Stopping socket.", 15, "osys");
			OctoSystem.getHandshakeSocket(this.OctoSystem).register(StatusCodes.COMPLETED);
		}		
	}

	StopSocketTask(OctoSystem osys) {
		this.OctoSystem = osys;
	}
}
