/*
 * Action whose run hands the wrapped Runnable to the component's scheduleMT, so the work goes
 * through the component's scheduling.
 */
package prirono.syncexec2;

public class InvokeRunnable implements Action {
    final SyncTSComponent component;
    private final Runnable action;

    InvokeRunnable(SyncTSComponent component, Runnable action) {
        this.component = component;
        this.action = action;
    }

    @Override
    public void run() {
        this.component.scheduleMT(this.action);
    }
}
