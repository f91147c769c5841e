package prirono;

import prirono.util.BufferEmptyException;
import prirono.util.OctoBuffer;

/**
 * Reads the pipe generation that prefixes the server's reply to a nonce, then adds the path with
 * the rest of the reply.
 */
final class PrefixReadHandler implements OptionsMarker {
    private final SplitBalancer owner;
    private final ServerSlot route;

    PrefixReadHandler(final SplitBalancer owner, final ServerSlot route) {
        this.owner = owner;
        this.route = route;
    }

    @Override
    public void handle(final OctoBuffer reply, final PacketBase packet) {
        // A failed exchange arrives without a reply, on a connection that has shut down.
        if (reply == null) {
            Logger.logLevel("Nonce exchange failed on " + route, 15, "split3");
            return;
        }
        try {
            owner.addPath(route, reply.readInt(), reply, packet);
        } catch (BufferEmptyException e) {
            Logger.logLevel("Short nonce reply on " + route, 12, "split3");
            packet.requestShutdown();
        }
    }
}
