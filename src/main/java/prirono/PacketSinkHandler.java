/*
 * Routes an incoming raw connection to a split socket. If the sink is shut down the connection is
 * asked to shut down; if the connection is active a SplitSocket is built over its input stream and
 * attached with the filter at filterIndex, and only a successful attach starts balancing and
 * notifies the sink. Inactive connections are left alone.
 */
package prirono;

import prirono.util.OctoBuffer;

public class PacketSinkHandler implements OptionsMarker
{
	final SplitNode owner;
	private final SocketListener sink;
	private final ServerSlot[] filters;
	private final int filterIndex;

	@Override public void handle(final OctoBuffer optionalBuffer,final PacketBase rawConnection) 
	{
		// A closed sink shuts down the incoming connection.
		if(sink.isShutdown()) rawConnection.requestShutdown(); 
		else if(rawConnection.isActive())
		{ 
			final SplitSocket splitSocket=new SplitSocket(rawConnection.getComponent(),owner,
					new StreamPacketProtocol(rawConnection.getInputStream()),filters,
					sink.isReady2());
			splitSocket.attach(optionalBuffer,filters[filterIndex],rawConnection);
			if(splitSocket.isAttached())
			{
				splitSocket.startBalancing();
				sink.onEvent(splitSocket);
			}
		} 
	}
	PacketSinkHandler(final SplitNode splitNode,final SocketListener sink,final ServerSlot[] leveledSlots,
			final int filterIndex) 
		{ owner=splitNode; this.sink=sink; filters=leveledSlots; this.filterIndex=filterIndex; }
}
