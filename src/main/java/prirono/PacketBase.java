package prirono;

import prirono.syncexec2.Attachable;
import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A connected socket: reads and writes bytes and runs as an operation on its component.
 */
public interface PacketBase extends PeerSocket, Attachable, Operation, ConnectionEndpoint {
    void onInit();

    void shutdown();

    ComponentRoute getInputStream();

    ComponentRoute getOutputStream();

    int readBytes(OctoBuffer dst);

    int readUpTo(OctoBuffer dst, int size);

    boolean isBusy();

    boolean writePacket(SyncTSComponent target, OctoBuffer data, ResultHandler handler);

    Object handleControl(int code, Object argument);

    void removeReadHandler(Stoppable listener);

    void installReadHandler(Stoppable listener);

    boolean isClosed();

    boolean isActive();

    boolean isFinished();

    // A socket's input has ended once it is closed.
    default boolean atEnd() { return isClosed(); }
}
