/*
 * Adapter that wraps each handled packet in a ShapedStream using the owner's shaper and passes it
 * on to the target stream. Its readiness is whatever that stream reports.
 */
package prirono;

import prirono.util.OctoBuffer;

public class ReadyPacketSender implements ReadyCheck
{
    final ShapedSocket owner;
    private final ReceiverTransport stream;

    ReadyPacketSender(ShapedSocket p_owner,ReceiverTransport stream)
    {
        owner = p_owner;
        this.stream= stream;
    }

    public boolean isReady3()
    {
        return stream.isReady3();
    }

    public void handle(OctoBuffer from,PacketBase packet)
    {

        final ShapedStream client=new ShapedStream(packet,owner.shaper);
        stream.handle(from,client);
    }
}
