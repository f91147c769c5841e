package prirono.util;

/**
 * Deferred subscription: when run, it adds the listener to the list it was built with.
 */
public final class AddListenerTask implements Runnable {

    private final ListenerList list;
    private final Runnable listener;

    AddListenerTask(ListenerList list, Runnable listener) {
        this.list = list;
        this.listener = listener;
    }

    @Override
    public void run() {
        list.add(listener);
    }

    @Override
    public String toString() {
        return "Add " + listener + " to " + list;
    }
}
