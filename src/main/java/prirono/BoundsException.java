package prirono;

import prirono.syncexec2.SyncStatus;

/**
 * A counter entry that takes the status ending it.
 */
public interface BoundsException {

	void register(SyncStatus status);
}
