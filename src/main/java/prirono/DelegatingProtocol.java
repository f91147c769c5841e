/*
 * Adapter that presents a ChannelFactory2 as a PacketDescriptor. Naming, reading and connection
 * opening go to the delegate unchanged. Only packet creation differs: the delegate's packet is
 * wrapped in a ChannelStream whose second argument is null.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class DelegatingProtocol implements PacketDescriptor
{
	private final ChannelFactory2 delegate;

	@Override
	public void readInto(Connection connection, OctoBuffer buffer)
	{
		delegate.readInto(connection, buffer);
	}

	@Override
	public String getName()
	{
		return delegate.getName();
	}

	@Override
	public ConnectionControl createPacket(PacketHandler local, String host, MessageFlags protocol, short port)
	{
		return new ChannelStream(delegate.createPacket(local, host, protocol, port), null);
	}

	@Override
	public Connection openConnection(DataReader transport, EndPoint target, EndPoint local) throws ChainedException
	{
		return delegate.openConnection(transport, target, local);
	}

	DelegatingProtocol(ChannelFactory2 _delegate)
	{
		delegate = _delegate;
	}
}
