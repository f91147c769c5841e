package prirono;

/**
 * Runs when a prefix handler shuts down: its prefixes are released on the dispatcher.
 */
public class ArrayDispatchTask implements Runnable {
    private final PrefixDispatcher dispatcher;
    private final int[] prefixes;

    ArrayDispatchTask(PrefixDispatcher dispatcher, int[] prefixes) {
        this.dispatcher = dispatcher;
        this.prefixes = prefixes;
    }

    @Override
    public void run() {
        dispatcher.unregisterPrefixes(prefixes);
    }
}
