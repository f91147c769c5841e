/*
 * Runs the wrapped Action only when the component's withdrawShutdownTask returns true for it, and
 * otherwise does nothing.
 */
package prirono.syncexec2;

public class ConditionalRunnable implements Runnable {
    final SyncTSComponent component;
    private final Action action;

    ConditionalRunnable(SyncTSComponent component, Action action) {
        this.component = component;
        this.action = action;
    }

    @Override
    public void run() {
        if (this.component.withdrawShutdownTask(this.action)) {
            this.action.run();
        }
    }
}
