package prirono;

import prirono.syncexec2.ShutdownState;
import prirono.util.OctoBuffer;

/**
 * Reads a connection's header and then hands the connection on as a socket.
 */
public interface ConnectionSource extends ShutdownState, ConnectionEndpoint {
    boolean isReady();

    boolean isActive();

    int readAll(OctoBuffer buffer);

    // As an endpoint, a read takes what readAll gives.
    default int readBytes(OctoBuffer dst) {
        return readAll(dst);
    }

    PacketBase lookup(OctoBuffer buffer);

    int readUpTo(OctoBuffer buffer, int length);

    void removeReadHandler(Stoppable listener);

    void installReadHandler(Stoppable listener);

    boolean hasReadHandler();
}
