/*
 * Turns a shutdown request into a register call with SyncStatus.STOP_CALLED.
 */
package prirono.syncexec2;

public abstract class CompletableBase implements ShutdownRegistry {
    @Override
    public final void requestShutdown() {
        register(SyncStatus.STOP_CALLED);
    }
}
