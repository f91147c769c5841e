package prirono;

/**
 * Closes the delegate of a shutting-down ListenDelegator.
 */
public class FlushTask3 implements Runnable {
    final ListenDelegator owner;

    FlushTask3(ListenDelegator owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The delegate is bound only once start() has run.
        if (owner.delegate != null)
            owner.delegate.requestStop();
    }
}
