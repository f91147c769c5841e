package prirono;

public class ShutdownTask2 implements Runnable {
    final SocketConnect owner;

    ShutdownTask2(SocketConnect connect) {
        owner = connect;
    }

    /**
     * Runnable form of SocketConnect.triggerConnect for the owner.
     */
    @Override
    public void run() {
        SocketConnect.triggerConnect(owner);
    }
}
