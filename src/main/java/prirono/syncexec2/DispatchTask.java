/*
 * Delivers a SyncStatus for its component. It goes to the component's runner through register of
 * status.of(component), or, when runner is null, the component logs and shuts down with that
 * status.
 */
package prirono.syncexec2;

import prirono.Logger;

public class DispatchTask implements Runnable {
    final SyncTSComponent component;
    private final SyncStatus status;

    DispatchTask(SyncTSComponent component, SyncStatus status) {
        this.component = component;
        this.status = status;
    }

    @Override
    public void run() {
        // Without a runner, the component shuts down with the status itself.
        if (component.runner==null) {
            Logger.logLevel("Main disapeared from "+component, 5, "syncts");
            component.shutdownWith(status);
        }
        else {
            component.runner.register(status.of(component));
        }
    }
}
