/*
 * Channel factory for the packet format named rpacket3. It reads and writes DataPacket with the
 * format number 3 and creates TcpConnection3 transports. Reading and writing use the same number,
 * so a packet written here can be read back.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public class RPacket3Codec implements ChannelFactory2 {

    @Override
    public Connection openConnection(DataReader in, EndPoint localAddress, EndPoint remoteAddress) throws ChainedException {
        return DataPacket.read((short) 3, in, localAddress, remoteAddress);
    }

    @Override
    public void readInto(Connection channel, OctoBuffer out) {
        // The channel is cast to DataPacket, so only channels of that type can be written here.
        DataPacket.write((short) 3, (DataPacket) channel, out);
    }

    @Override
    public String getName() {
        return "rpacket3";
    }

    @Override
    public Transport createPacket(PacketHandler handler, String name,
            MessageFlags flags, short max) {
        return new TcpConnection3(handler, name, flags, max);
    }

    /**
     * The constructor is package-private, so only code in the same package can create this
     * factory.
     */
    RPacket3Codec() {
    }
}
