/*
 * A ConnectTask whose connector is the intercom service registered under the address host. An
 * unknown host is logged at level 12 and produces a null connector.
 */
package prirono;

import prirono.util.OctoBuffer;

public class IntercomConnector extends ConnectTask
{
	@Override
	protected PeerConnectorBase createConnector()
	{
		PeerConnectorBase conn = intercomComponent.findService(address.host);
		if (conn==null)
		{ Logger.logLevel((Object)("Cannot connect to unknown intercom peer "+address.host),12,"intercom2"); }
		return conn;
	}

		final IntercomAddress					   address;
		private final IntercomComponent				   intercomComponent;

	IntercomConnector(IntercomAddress address, NetContext baseConfig, TransportFactory protocol, int maxSize, OctoBuffer upstream, IntercomComponent c)
	{
		super(baseConfig,protocol,maxSize,upstream);
		this.address=address;
		this.intercomComponent=c;
	}
}
