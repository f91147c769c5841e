package prirono;

public interface ChannelFactory2
    extends ChannelProvider
{
    /**
     * Builds a transport for the handler using the given name, flags and stream type.
     */
    public Transport createPacket
	(PacketHandler handler, String name,
	 MessageFlags flags, short streamType);

    public String getName();
}
