package prirono;

/** Submitted when the socket goes idle: clears its flag and drains the socket's queue. */
final class FlagResetter implements Runnable {
    final IntercomSocket socket;
    boolean flag;

    FlagResetter(final IntercomSocket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        flag = false;
        IntercomSocket.drainSocket(socket);
    }
}
