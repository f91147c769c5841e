/*
 * Notified on shutdown with a SyncStatus; also exposes its SyncTSComponent.
 */
package prirono.syncexec2;

public interface ShutdownListener {
	void onShutdown(SyncStatus status);

	SyncTSComponent getComponent();
}
