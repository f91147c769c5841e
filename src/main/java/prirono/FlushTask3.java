package prirono;

/**
 * Deferred call to ListenDelegator.start for owner.
 */
public class FlushTask3 implements Runnable {
    final ListenDelegator owner;

    FlushTask3(ListenDelegator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ListenDelegator.start(owner);
    }
}
