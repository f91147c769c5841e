package prirono.util;

import java.util.ArrayList;

import prirono.collect.util.RemovableQueue;

/**
 * Listeners run together: running the list runs each listener once, in the order they were
 * added. A listener may remove itself or others while the list runs.
 */
public final class ListenerList implements Runnable, RemovableQueue {

    private final ArrayList<Runnable> listeners = new ArrayList<Runnable>();

    /**
     * Adds the listener now. The returned task removes it again when run.
     */
    public Runnable addListener(Runnable listener) {
        add(listener);
        return wrap(listener);
    }

    /**
     * Returns a task that adds the listener when run.
     */
    public Runnable create(Runnable listener) {
        return new AddListenerTask(this, listener);
    }

    /**
     * Returns a task that removes the listener when run.
     */
    public Runnable wrap(Runnable listener) {
        return new RemoveTask2(this, listener);
    }

    void add(Runnable listener) {
        listeners.add(listener);
    }

    @Override
    public boolean remove(Object listener) {
        return listeners.remove(listener);
    }

    /**
     * Runs a copy of the list, so listeners added meanwhile first run next time.
     */
    @Override
    public void run() {
        Runnable[] toRun = listeners.toArray(new Runnable[listeners.size()]);
        for (int i = 0; i < toRun.length; i++) {
            toRun[i].run();
        }
    }
}
