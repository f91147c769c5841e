/*
 * Gives access to a SyncTSComponent through getComponent.
 */
package prirono.syncexec2;

public interface ComponentOwner {
	SyncTSComponent getComponent();
}
