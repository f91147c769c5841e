/*
 * Contract for a configurable transport: an enabled flag, an XML configuration, an endpoint, a
 * maximum size and a per-protocol support test, plus a table of protocol names and a shared
 * default supplier.
 */
package prirono;

import prirono.util.xml.XmlElement;

public interface ProtocolConstants2
{
	boolean isEnabled();

	XmlElement getConfig();

	EndPoint getTransport();

	int getMaxSize();

	boolean supports(int protocol);

	String[] PROTOCOL_NAMES =	{ "HTTP10PORT80", "HTTP10PORT443", "HTTP10PORTX", "HTTP11PORT80", "HTTP11PORT443", "HTTP11PORTX", "CONNECT443", "CONNECTX",
	  							  "TCP80", "TCP443", "TCPX",
								  "UDP554", "UDP5060", "UDP6970", "UDPX",
								  "NODELAY", "AUTHENTIFY",
		  						};
	ObjectSupplier DEFAULT_FACTORY = new NameIndex();
}
