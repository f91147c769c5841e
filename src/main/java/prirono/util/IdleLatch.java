package prirono.util;

import prirono.Monitor;

/**
 * Lets a thread that handed work to another wait until that work is done. Each release lets
 * one wake return; a release that comes first is kept until the next wake.
 */
public final class IdleLatch extends Monitor implements prirono.syncexec2.Action {

    private boolean released;

    public synchronized void release() {
        released = true;
        signalAll();
    }

    /**
     * Waits for the next release and uses it up. An interrupt ends the wait early and stays set
     * on the thread.
     */
    public synchronized void wake() {
        try {
            while (!released) {
                wait();
            }
            released = false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Releases the latch, so a waiter registered to be run at shutdown lets the waiting thread go.
     */
    @Override
    public void run() {
        release();
    }
}
