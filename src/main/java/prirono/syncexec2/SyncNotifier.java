package prirono.syncexec2;

/**
 * Waits for a clock to synchronise. The form is a monitor: signalling it (running it) wakes the
 * threads waiting on it.
 */
public final class SyncNotifier implements SyncListener, Runnable {

    @Override
    public synchronized void run() {
        notifyAll();
    }
}
