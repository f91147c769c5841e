/*
 * After a successful connect, wraps the resulting PacketBase in a HandshakeSession that becomes
 * the system's handshake socket. ShutdownRetryTask is its completion and HandshakeReplyListener
 * its handler, and the reply returns through dispatchHandshake. A failed connect runs the system's
 * retry path instead.
 */
package prirono.stream;

import prirono.Connection2;
import prirono.Logger;
import prirono.PacketBase;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlNode;

// Runs when the socket connect attempt has finished and starts the handshake.
public class SocketConnectTask implements Runnable {
	final OctoSystem system;
	private final Connection2 connection;
	private final String host;
	private final int port;
	public void run() {
		OctoSystem.tickProgress(system);
		if (connection.isDone()) {
			Logger.logLevel((Object) "We are connected (SocketConnection).", 15, "osys");
			final PacketBase con = connection.getResult();
			OctoSystem.setHandshakeSocket(system, new HandshakeSession(this, system.component, new OctoBuffer(), con, "osys"));
			OctoSystem.getHandshakeSocket(system).addCompletion(new ShutdownRetryTask(this, host, port));
			OctoSystem.getHandshakeSocket(system).setHandler(new HandshakeReplyListener(this));
			OctoSystem.getHandshakeSocket(system).start();

			// The connect offer goes out only after the handler is set and the socket is started,
			// so the reply reaches HandshakeReplyListener.
			OctoSystem.getHandshakeSocket(system).receive(new XmlNode("prirono-connect").setAttribute("supportedversions", "v1"));
		} else {
			OctoSystem.retry(system);
		}
	}

	SocketConnectTask(OctoSystem system, Connection2 connection, String host, int port) {
		this.system = system;
		this.connection = connection;
		this.host = host;
		this.port = port;
	}

	static OctoSystem getSystem(SocketConnectTask task2) {
		return task2.system;
	}
}
