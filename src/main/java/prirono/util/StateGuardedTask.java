package prirono.util;

import prirono.syncexec2.ShutdownState;

/**
 * Runs the task only while the guard state is not done yet.
 */
public class StateGuardedTask implements Runnable {

    private final ShutdownState guard;
    private final Runnable task;

    StateGuardedTask(ShutdownState guard, Runnable task) {
        this.guard = guard;
        this.task = task;
    }

    @Override
    public void run() {
        if (!guard.isDone()) {
            task.run();
        }
    }

    @Override
    public String toString() {
        return "arGuarded " + task + " by " + guard;
    }
}
