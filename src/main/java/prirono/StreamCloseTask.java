package prirono;

/**
 * Stops a PrefixDispatcher once its last prefix is gone, unless a prefix was registered again in
 * the meantime.
 */
final class StreamCloseTask implements Runnable {

    private final PrefixDispatcher dispatcher;

    StreamCloseTask(PrefixDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void run() {
        synchronized (PrefixDispatcher.getLock(dispatcher)) {
            if (!PrefixDispatcher.getPrefixes(dispatcher).isEmpty()) {
                return;
            }
        }
        dispatcher.requestStop();
    }
}
