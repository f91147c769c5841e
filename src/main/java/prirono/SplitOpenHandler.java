package prirono;

import prirono.util.OctoBuffer;

/**
 * Server side: takes a further pipe that the peer answered with handshakeB and adds it to the
 * balancer; a failed one leaves its link free for the next try.
 */
final class SplitOpenHandler implements OptionsMarker
{
    private final SplitBalancer owner;
    private final ServerSlot link;
    private final int generation;
    private final int linkIndex;

    SplitOpenHandler(SplitBalancer owner, ServerSlot link, int generation, int linkIndex)
    {
        this.owner = owner;
        this.link = link;
        this.generation = generation;
        this.linkIndex = linkIndex;
    }

    @Override
    public void handle(OctoBuffer buffer, PacketBase connection)
    {
        // A failed handshake arrives without a buffer.
        if (buffer == null || !owner.splitter.isAlive()) {
            Logger.logLevel("Pipe " + generation + " of link " + linkIndex + " failed: "
                    + connection.getStatusName(), 15, "split3");
            link.active = false;
            connection.shutdown();
        } else {
            owner.addPath(link, generation, buffer, connection);
        }
    }
}
