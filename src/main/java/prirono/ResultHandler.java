package prirono;

import prirono.util.OctoBuffer;

/**
 * Receives a created socket, with the data that arrived with it.
 */
public interface ResultHandler {
    void handle(OctoBuffer buffer, PacketBase connection);
}
