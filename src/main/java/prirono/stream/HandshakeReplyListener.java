/*
 * Passes every XML message from the handshake socket to the owning system's handshake handling.
 */
package prirono.stream;

import prirono.client.Receiver;
import prirono.util.xml.XmlNode;

public class HandshakeReplyListener implements Receiver {
	final SocketConnectTask owner;
	public void receive(XmlNode message) {
		OctoSystem.dispatchHandshake(SocketConnectTask.getSystem(owner), message);
	}

	HandshakeReplyListener(SocketConnectTask owner) {
		this.owner = owner;
	}
}
