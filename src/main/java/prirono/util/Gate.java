package prirono.util;

import java.util.ArrayList;

/**
 * Runs every registered task each time it is run. Tasks stay registered, so they run again on
 * every later run.
 */
public final class Gate implements Runnable {

    private final ArrayList<Runnable> tasks = new ArrayList<Runnable>();

    public void register(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * Runs a copy of the list, so a task may register another one; that one first runs on the
     * next run.
     */
    @Override
    public void run() {
        Runnable[] toRun;
        synchronized (tasks) {
            toRun = tasks.toArray(new Runnable[tasks.size()]);
        }
        for (int i = 0; i < toRun.length; i++) {
            toRun[i].run();
        }
    }
}
