package prirono;

/** The proxy examiner's backoff changed: the connection task tries to connect again. */
final class ReconnectRunner implements Runnable {
    final ConnectionTask2 owner;

    ReconnectRunner(final ConnectionTask2 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ConnectionTask2.submit(owner, ConnectionTask2.connectTriggerTaskOf(owner));
    }
}
