package prirono.util;

import prirono.Logger;

/**
 *
 * ChildWaitTask is a runnable that, unless the child process is already closed,
 * waits for the child process to terminate by itself.
 *
 */

public class ChildWaitTask implements Runnable {

    final ChildProcess child;

    ChildWaitTask(final ChildProcess child) {
        this.child = child;
    }

    public void run() {
        // A closed child is not waited for. Otherwise the child's own waiter waits for the child's
        // timeout and then runs the child's wait action.
        if (!ChildProcess.isClosed(child)) {
            Logger.logLevel((Object) ("We will wait for " + ChildProcess.getTimeout(child) + " ms for child process " + ChildProcess.getProcess(child) + " to terminate by itself"), 15, "pchild");
            child.component.scheduleAfterDelay(ChildProcess.getTimeout(child), ChildProcess.getWaitAction(child));
        }
    }
}
