package prirono;

/**
 * What the stream header of an HTTP stream must carry: the protocol version, and the flow id
 * that a version 2 header repeats as its magic bytes.
 */
public final class ProtocolHeader {
    private final int version;
    private final int port;

    ProtocolHeader(final int version, final int port) {
        this.version = version;
        this.port = port;
    }

    static int versionOf(final ProtocolHeader header) {
        return header.version;
    }

    static int portOf(final ProtocolHeader header) {
        return header.port;
    }
}
