/*
 * Handles a component's runtime errors in two stages. The first error is reported, the component
 * is marked permanent and not immortal, it is shut down with 40025, and the slicing flag is set. A
 * later error is seen through that flag, and then only logs and flags a stop request.
 */
package prirono.syncexec2;

import prirono.Logger;
import prirono.OctoThread2;

public class RuntimeErrorHandler implements ErrorListener {
    final SyncTSComponent component;

    RuntimeErrorHandler(SyncTSComponent component) {
        this.component = component;
    }

    @Override
    public void onError(Throwable error) {
        OctoThread2.current().reportException(error);
        component.immortal = false;
        component.permanent = true;
        if (!SyncTSComponent.isSlicing(component)) {
            component.shutdownWithCode(40025);
            SyncTSComponent.setSlicing(component, true);
        }
        else {
            Logger.logLevel("This is the second RuntimeException; we will exit immediately", 138, "syncts");
            SyncTSComponent.flagStopRequested(component);
        }
    }
}
