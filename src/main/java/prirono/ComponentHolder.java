/*
 * Declares accessors for a result listener, a sync component and a config endpoint.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface ComponentHolder {
    ResultListener getConnection();
    SyncTSComponent getComponent();
    ConfigElement getEndpoint();
}
