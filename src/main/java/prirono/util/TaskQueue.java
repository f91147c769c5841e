package prirono.util;

import prirono.collect.util.CircularArrayList;

/**
 * Tasks waiting to run in order. Running the queue takes the tasks queued so far and runs each
 * once; tasks added meanwhile run next time. With locked, every access holds the queue's lock, so
 * other threads may add.
 */
public final class TaskQueue implements Runnable {

    private final boolean locked;
    private CircularArrayList tasks = new CircularArrayList();

    public TaskQueue(final boolean locked) {
        this.locked = locked;
    }

    public void addFirst(final Runnable task) {
        if (locked) {
            synchronized (this) {
                tasks.addFirst(task);
            }
        } else {
            tasks.addFirst(task);
        }
    }

    public void addLast(final Runnable task) {
        if (locked) {
            synchronized (this) {
                tasks.addLast(task);
            }
        } else {
            tasks.addLast(task);
        }
    }

    public boolean isEmpty() {
        if (locked) {
            synchronized (this) {
                return tasks.isEmpty();
            }
        }
        return tasks.isEmpty();
    }

    @Override
    public void run() {
        final CircularArrayList toRun;
        if (locked) {
            synchronized (this) {
                toRun = tasks;
                tasks = new CircularArrayList();
            }
        } else {
            toRun = tasks;
            tasks = new CircularArrayList();
        }
        while (!toRun.isEmpty()) {
            ((Runnable) toRun.removeFirst()).run();
        }
    }
}
