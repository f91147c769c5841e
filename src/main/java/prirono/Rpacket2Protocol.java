/*
 * Channel factory named rpacket2. Reading and opening go through DataPacket with type 2, and
 * packets are created as TcpConnection3 instances.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class Rpacket2Protocol implements ChannelFactory2
{
	@Override
	public void readInto(Connection connection, OctoBuffer callback)
	{
		// The connection must be a DataPacket, otherwise the cast throws ClassCastException.
		DataPacket.write((short) 2, (DataPacket) connection, callback);
	}

	@Override
	public String getName()
	{
		return "rpacket2";
	}

	@Override
	public Transport createPacket(PacketHandler factory, String hostName, MessageFlags protocol, short port)
	{
		return new TcpConnection3(factory, hostName, protocol, port);
	}

	@Override
	public Connection openConnection(DataReader callback, EndPoint target, EndPoint local) throws ChainedException
	{
		return DataPacket.read((short) 2, callback, target, local);
	}

	Rpacket2Protocol()
	{
	}
}
