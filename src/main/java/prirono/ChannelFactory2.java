package prirono;

public interface ChannelFactory2
    extends ChannelProvider
{
    /**
     * Builds a channel for the access point using the given token, config and message size.
     */
    public Channel2 createChannel
	(ServiceAccessPoint sap, String token,
	 ChannelConfig config, short messageSize);

    public String getName();
}
