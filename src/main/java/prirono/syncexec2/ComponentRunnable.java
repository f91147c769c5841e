/*
 * Runnable that, when run, asks its SyncTSComponent to unschedule the wrapped runnable instead of
 * running it.
 */
package prirono.syncexec2;

public class ComponentRunnable implements Runnable {
    final SyncTSComponent component;
    private final Runnable inner;

    ComponentRunnable(SyncTSComponent component, Runnable inner) {
        this.component = component;
        this.inner = inner;
    }

    @Override
    public void run() {
        component.unschedule(inner);
    }
}
