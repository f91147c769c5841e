package prirono;

import prirono.util.OctoBuffer;

/**
 * Picks up draining a closed socket with the buffer the drain started with.
 */
final class CloseTask2 implements Runnable {
    private final PacketBase socket;
    private final OctoBuffer buffer;

    CloseTask2(PacketBase socket, OctoBuffer buffer) {
        this.socket = socket;
        this.buffer = buffer;
    }

    @Override
    public void run() {
        SocketDrainUtil.drainCheck(socket, buffer);
    }
}
