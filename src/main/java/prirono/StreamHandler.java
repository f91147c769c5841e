package prirono;

import prirono.util.OctoBuffer;

/**
 * Hands on a TLS channel that continues over the moved socket.
 */
final class StreamHandler implements ResultHandler {
    private final SslStreamChannel original;
    private final ResultHandler handler;

    StreamHandler(SslStreamChannel original, ResultHandler handler) {
        this.original = original;
        this.handler = handler;
    }

    @Override
    public void handle(OctoBuffer buffer, PacketBase moved) {
        handler.handle(buffer, new SslStreamChannel(original, moved, null));
    }
}
