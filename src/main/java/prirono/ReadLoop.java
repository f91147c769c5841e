package prirono;

/** Drives the null channel until it reports that nothing is left to do. */
public class ReadLoop implements Runnable {
    final NullChannel channel;

    ReadLoop(NullChannel nullChannel) {
        channel = nullChannel;
    }

    /**
     * The loop body is empty: poll(false, true) is called until it returns false.
     */
    @Override
    public void run() {
        while (channel.dispatch(false, true));
    }
}
