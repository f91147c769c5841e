/*
 * Names a kind of packet and creates its ConnectionControl for a route.
 */
package prirono;

public interface PacketDescriptor extends Named {

	ConnectionControl createPacket(PacketHandler handler,
			String routeName, MessageFlags flags, short streamType);

	String getName();

}
