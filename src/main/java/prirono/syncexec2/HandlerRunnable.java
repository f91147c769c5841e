/*
 * Runnable that, when run, queues the wrapped handler with enqueueReady on its component instead
 * of running it directly.
 */
package prirono.syncexec2;

public class HandlerRunnable implements Runnable {
    final SyncTSComponent component;
    private final Runnable handler;

    HandlerRunnable(SyncTSComponent component, Runnable task) {
        this.component = component;
        this.handler = task;
    }

    @Override
    public void run() {
        component.enqueueReady(handler);
    }
}
