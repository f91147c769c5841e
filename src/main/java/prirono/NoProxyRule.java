/*
 * Routing rule that sends matching destinations direct, matching on the packet network named at
 * the root of the destination's parent chain. It is built from a SocketSystem's configured source
 * addresses or from a noProxy XML element, which toXml writes back; udpMode decides whether UDP
 * goes direct and which priority is reported.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * Rule that matches a packetNetwork and gives IpAddress of interface
 * <p/>
 * 
 * spec: <noProxy udp="(0|1|2)"> <pnet name="name" ip="ip:addr"/> </noProxy>
 */

public final class NoProxyRule extends ProxyConfig {

	//
	// Packet Network against IP
	//

	private final int hashValue;

	private final HashMap ipByName; // name to IP

	private final SocketSystem owner;

	private final int udpMode;

	public NoProxyRule(int udpMode,SocketSystem nps) {
		this.udpMode = udpMode;
		// This is the config's own map, held by reference, and the hash is computed here once,
		// before owner is set.
		this.ipByName = nps.config.srcAddresses;
		this.hashValue = hashKey();
		this.owner = nps;
	}

	NoProxyRule(XmlElement src) throws ChainedException {
		src.expectName("noProxy");
		this.udpMode = ConfigParser.readInt(src, "udp");
		this.ipByName = new HashMap();
		for (IIterator it = src.childrenNamed("pnet").iterator(); it.hasNext2();) {
			XmlElement pnet = (XmlElement) it.next();
			this.ipByName.put(pnet.getAttribute("name"), ConfigParser.readAddress(pnet,
					"ip"));
		}
		this.hashValue = hashKey();
		// Without an owner, routeFor treats every intercom address as reachable.
		this.owner=null;
	}

	@Override
	public XmlNode toXml() {
		XmlNode ret = new XmlNode("noProxy");
		ret.setAttribute("udp", "" + udpMode);
		for (IMapIterator it = this.ipByName.mapIterator(); it.hasNext2();) {
			String k = (String) it.next();
			IpAddress2 ip = (IpAddress2) it.currentValue();
			ret.addChild(new XmlNode("pnet").setAttribute("name", k).setAttribute(
					"ip", ip.toString()));
		}
		return ret;
	}

	@Override
	public int hashCode() {
		return this.hashValue;
	}

	@Override
	public int priority() {
		// udpMode 2 gives the higher priority value; modes 0 and 1 share the lower one.
		return this.udpMode == 2 ? 1464 : 1272;
	}

	@Override
	public boolean isProxied() {
		return true;
	}

	@Override
	public boolean isDirect() {
		return this.udpMode != 0; // allow udp
	}

	@Override
	public ConnectionOptions routeFor(final ConfigElement dst) {
		ConnectionOptions ret = null;
		ConfigElement ps = dst;
		// Climbs to the root element, and only the root's PNET attribute and type are checked. No
		// attribute, or a network listed in the map, lets the type pick the route: TCP goes
		// direct, UDP unless udpMode is 0, intercom when the owner's listener offers the root
		// name's service, and anything else through findRoute. Otherwise the result is null.
		for (;;) {
			ConfigElement pnet = ps.getParent();
			if (pnet == null) {
				Object pnetAtt = ps.getAttribute(PropertyKey.PNET);
				if (pnetAtt == null || ipByName.containsKey(pnetAtt)) {
					if (ps instanceof TcpEndpoint) {
						ret = ConnectionOptions.DIRECT;
					} else if (ps instanceof UdpAddress) {
						ret = this.udpMode == 0 ? null : ConnectionOptions.DIRECT;
					} else if (ps instanceof IntercomAddress) {
						// Must consult owner
						if (this.owner==null
								||  this.owner.listener != null
								&& this.owner.listener.hasService(
										PacketRootUtil.getRootName(ps))) {
							ret = ConnectionOptions.DIRECT;
						}
					} else {
						ret = this.findRoute(ps);
					}
				}
				break;
			}
			ps = pnet;
		}
		return ret;
	}

	@Override
	public String toString() {
		return toXml().toString();
	}
}
