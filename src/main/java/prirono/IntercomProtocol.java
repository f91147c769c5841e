/*
 * Stream source for intercom2 peers described by an IntercomAddress. It renders the peer as a bare
 * host on port 80 and as a full address string otherwise, and writes that into XML with a stream
 * mode and an intercom attribute. rebind passes the address and attributes through a
 * NormalizingRule.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.ChainedException;
import prirono.util.xml.XmlNode;

public final class IntercomProtocol extends StreamSource
{
	@Override public StreamSource withContext(final NormalizingRule context) { return rebind(context);	}

	@Override public void writeXml(final ConfigElement source,final XmlNode result)
	{
		if(source.matches(this)&&descriptor instanceof IntercomAddress)
		{
			createXml((HashMap) result.attributeStore());
			result.setAttribute("intercom",peerAddress());
		}
		else super.writeXml(source,result);
	}
	private IntercomProtocol(TransportFactory transportFactory,MapCollection attributes) { super(transportFactory,attributes); }

	private String peerAddress()
	{
		final IntercomAddress addr=(IntercomAddress)descriptor;
		// A host containing ':' always takes the full form, so host "gw" prints as "gw" on port 80
		// but goes through toAddressString on 8080.
		return addr.port==80&&addr.host.indexOf(':')<0?addr.host:addr.toAddressString();
	}
	@Override public XmlNode createXml(HashMap xw) { xw.put("peer",peerAddress());	xw.put("mode","stream"); return new XmlNode("intercom",xw); }
	public IntercomProtocol rebind(final NormalizingRule np)
	{
		final TransportFactory rebound=np.apply(descriptor);
		final MapCollection attributes=np.normalize(this);
		// Reference comparison: a rule that returns the same address and attribute objects yields
		// this instance rather than a copy.
		return rebound==descriptor&&attributes==this.attributes ? this:new IntercomProtocol(rebound,attributes);
	}
	public IntercomProtocol(final HostPort host) { this(new IntercomAddress(host)); }
	public IntercomProtocol(final IntercomAddress address) { super(address);	}
	public IntercomProtocol(final String host) throws ChainedException { this(new HostPort(80,host)); }
	@Override public String toDescription() { return "intercom2://"+peerAddress(); }
}
