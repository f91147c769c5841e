package prirono.util;

/**
 * Deferred subscription: when run, it adds the runnable to the listener it was built with.
 */
public final class ForwardingRunnable implements Runnable {

    private final Listener listener;
    private final Runnable runnable;

    ForwardingRunnable(Listener listener, Runnable runnable) {
        this.listener = listener;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        listener.add(runnable);
    }

    @Override
    public String toString() {
        return "Forward " + runnable + " to " + listener;
    }
}
