package prirono;

public class ShutdownTask2 implements Runnable {
    final SocketConnect owner;

    ShutdownTask2(SocketConnect connect) {
        owner = connect;
    }

    /**
     * Runnable form of SocketConnect.shutdown for the owner.
     */
    @Override
    public void run() {
        SocketConnect.shutdown(owner);
    }
}
