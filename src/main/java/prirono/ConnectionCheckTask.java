package prirono;

/** Closes a new client socket whose multiplexer has already shut down. */
final class ConnectionCheckTask implements Runnable {
    final IntercomSocket socket;

    ConnectionCheckTask(final IntercomSocket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        if (socket.hub.isShutdown() && !socket.isShutdown())
            socket.close(40103);
    }
}
