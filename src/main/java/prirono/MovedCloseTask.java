package prirono;

/**
 * Run when the stream of a MovedListener closes: the listener detaches from it.
 */
final class MovedCloseTask implements Runnable {
    final MovedListener owner;

    MovedCloseTask(MovedListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MovedListener.callDetach(owner);
    }
}
