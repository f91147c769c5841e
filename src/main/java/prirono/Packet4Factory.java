/*
 * Channel factory named "rpacket4" that writes and reads DataPacket connections with type code 4
 * and creates TcpConnection3 transports.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class Packet4Factory implements ChannelFactory2 {

	
		@Override
		public void readInto(Connection connection, OctoBuffer buffer) {
			// The connection is cast, so any Connection that is not a DataPacket throws
			// ClassCastException.
			DataPacket.write((short) 4, (DataPacket) connection, buffer);
		}

		@Override
		public String getName() {
			return "rpacket4";
		}

		@Override
		public Transport createPacket(PacketHandler tasks, String routeName,
				MessageFlags tags, short streamType) {
			return new TcpConnection3(tasks,routeName, tags, streamType);
		}

		Packet4Factory() {
		}

		@Override
		public Connection openConnection(DataReader r,EndPoint local, EndPoint remote) throws ChainedException {
			return DataPacket.read((short)4, r, local, remote);
		}
}
