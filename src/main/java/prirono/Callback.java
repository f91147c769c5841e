package prirono;

/**
 * Told about the socket that wraps it.
 */
public interface Callback {
    void bindSocket(PacketBase socket);
}
