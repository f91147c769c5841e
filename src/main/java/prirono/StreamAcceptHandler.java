package prirono;

/**
 * Hands each connection accepted on a StreamSource's listening socket to the listen handle as a
 * stream, as ConnectResultTask does for an outgoing one.
 */
public class StreamAcceptHandler implements EventListener {
    final StreamSource source;
    private final ReceiverTransport handle;

    StreamAcceptHandler(StreamSource source, ReceiverTransport handle) {
        this.source = source;
        this.handle = handle;
    }

    @Override
    public void onEvent(ConnectionHandler handler) {
        handle.handle(null, Streamified.create(handler, handler.secondary().newDescriptor(), source));
    }
}
