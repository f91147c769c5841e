/*
 * Told to stop, receiving the SyncStatus of the stop.
 */
package prirono.syncexec2;

public interface StopListener {
	void stop(SyncStatus status);
}
