/*
 * Socket connection used for the handshake and afterwards as the SessionManager's transport. Its
 * handleXml logs each XML message at level 15 and returns true for every message.
 */
package prirono.stream;

import prirono.Logger;
import prirono.PacketBase;
import prirono.client.SocketConnection;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.ByteSequence;
import prirono.util.xml.XmlElement;

public class HandshakeSession extends SocketConnection {
	final SocketConnectTask owner;

	HandshakeSession(SocketConnectTask owner, SyncTSComponent component, ByteSequence buffer, PacketBase con, String system) {
		super(component, buffer, con, system);
		this.owner = owner;
	}
	public boolean handleXml(String system, XmlElement message) {
		Logger.logLevel((Object) (system + ": " + message.toXmlString()), 15, "osys");
		return true;
	}
}
