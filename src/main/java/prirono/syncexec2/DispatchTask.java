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
        // Without a runner, the status goes to handleWith. The cast throws ClassCastException if
        // status is not a ResolvedStatus.
        if (component.runner==null) {
            Logger.logLevel("Main disapeared from "+component, 5, "syncts");
            SyncTSComponent.handleWith(component, (ResolvedStatus) status);
        }
        else {
            component.runner.dispatch(status.of(component));
        }
    }
}
