/*
 * Runs when the handshake socket completes. If a SessionManager exists, it is closed by
 * registering an io-error status and then COMPLETED on it. When the socket is no longer running,
 * the system reconnects to the same address and port, which counts against the three-reconnect
 * budget before a relaunch; otherwise it only logs.
 */
package prirono.stream;

import prirono.Logger;
import prirono.client.ProblemFactory;
import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncStatus;

public class ShutdownRetryTask implements Runnable {
	final SocketConnectTask owner;
	private final String address;
	private final int port;
	public void run() {
		OctoSystem.tickProgress(SocketConnectTask.getSystem(owner));
		Logger.logLevel((Object) "XmlExchangeSocket completed shutdown.", 15, "osys");
		if (OctoSystem.getConnection(SocketConnectTask.getSystem(owner)) != null) {
			Logger.logLevel((Object) ("socket reason: " + OctoSystem.getHandshakeSocket(SocketConnectTask.getSystem(owner)).getReason()), 15, "osys");
			OctoSystem.getConnection(SocketConnectTask.getSystem(owner)).register(SyncStatus.of(ProblemFactory.ioError("socket connection broke down.")));
			OctoSystem.getConnection(SocketConnectTask.getSystem(owner)).register(StatusCodes.COMPLETED);
		}
		if (!OctoSystem.getHandshakeSocket(SocketConnectTask.getSystem(owner)).isRunning()) {
			OctoSystem.reconnectSystem(SocketConnectTask.getSystem(owner), address, port);
		} else {
			Logger.logLevel((Object) "Socket shutdown ok.", 15, "osys");
		}
	}

	ShutdownRetryTask(SocketConnectTask owner, String address, int port) {
		this.owner = owner;
		this.address = address;
		this.port = port;
	}
}
