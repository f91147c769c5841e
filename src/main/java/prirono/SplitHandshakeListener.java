package prirono;

import prirono.syncexec2.TimeoutOperation;
import prirono.util.OctoBuffer;

/**
 * Dialling side: once the peer answered handshakeB, the connection becomes the first pipe of a
 * new split socket, which the caller's socket then hands out.
 */
final class SplitHandshakeListener implements OptionsMarker
{
    private final SplitNode owner;
    private final HandlerSocket result;
    private final ServerSlot[] slots;
    private final int mask;
    private final TimeoutOperation connector;

    SplitHandshakeListener(SplitNode owner, HandlerSocket result, ServerSlot[] slots, int mask,
            TimeoutOperation connector)
    {
        this.owner = owner;
        this.result = result;
        this.slots = slots;
        this.mask = mask;
        this.connector = connector;
    }

    @Override
    public void handle(OctoBuffer buffer, PacketBase connection)
    {
        // A failed handshake arrives without a buffer.
        if (buffer == null) {
            result.reportFailure(connection, "split3");
            return;
        }
        SplitSocket socket = new SplitSocket(connection.getComponent(), owner,
                new StreamPacketProtocol(connection.getInputStream()), slots, true);
        // The connector's current value is the slot whose connection answered.
        socket.connect(buffer, (ServerSlot) connector.getCurrentValue(), connection, mask);
        socket.startBalancing();
        result.setHandler(socket);
    }
}
