package prirono;

import prirono.syncexec2.SyncTSComponent;

/**
 * The side of a packet stream that gives it time, buffer size, component and listener.
 */
public interface PacketEndpoint {
    long currentTime();

    int getBufferSize();

    SyncTSComponent getSyncComponent();

    ResultListener asListener();
}
