package prirono;

/**
 * Told about events of a connection.
 */
public interface ConnectionListener {
    void onEvent(ConnectionHandler handler);
}
