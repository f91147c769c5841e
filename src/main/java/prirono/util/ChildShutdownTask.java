package prirono.util;

import prirono.Logger;

/**
 *
 * ChildShutdownTask is a runnable that destroys a child process and closes its handle.
 *
 */
public class ChildShutdownTask implements Runnable {

    final ChildProcess child;

    ChildShutdownTask(final ChildProcess child) {
        this.child = child;
    }

    public void run() {
        if (!child.isShutdown()) {
            // Only a child that has not exited gets the slot check. The process is destroyed and
            // the child closed either way.
            ChildProcess.checkSlot(child, 40029);
        }
        Logger.logLevel((Object) ("Shutsdown and completes because child process " + ChildProcess.getProcess(child) + " terminated"), 15, "pchild");
        ChildProcess.getProcess(child).destroy();
        child.close();
    }

}
