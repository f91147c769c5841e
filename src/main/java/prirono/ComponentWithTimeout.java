/*
 * Puts a sync component into the shared base with the fixed value 1000 and keeps the timeout
 * handler that is passed in.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public final class ComponentWithTimeout extends SyncComponentBase {
    private TimeoutHandler handler;

    public ComponentWithTimeout(SyncTSComponent component, TimeoutHandler handler) {
        super(component, 1000);
        this.handler = handler;
    }
}
