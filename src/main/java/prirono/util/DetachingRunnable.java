package prirono.util;

/**
 * Deferred removal: when run, it removes the runnable from the listener it was built with.
 */
public final class DetachingRunnable implements Runnable {

    private final Listener listener;
    private final Runnable runnable;

    DetachingRunnable(Listener listener, Runnable runnable) {
        this.listener = listener;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        listener.remove(runnable);
    }

    @Override
    public String toString() {
        return "Detach " + runnable + " from " + listener;
    }
}
