/*
 * Something that is started and stopped and runs on the SyncTSComponent it returns.
 */
package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface Lifecycle {
    void start();

    void stop();

    SyncTSComponent getComponent();
}
