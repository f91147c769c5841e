package prirono;

import prirono.syncexec2.SyncTSComponent;

/** Starts the time sync component when a state packet is handled.
 */
public class EntityHandler extends StateManager {
	final TimeSyncComponent owner;

	/**
	 * Runs for every state packet. The packet contents are not used.
	 */
	@Override
	protected void onState(LongPair2 packet) {
		TimeSyncComponent.startIfNeeded(owner);
	}

	EntityHandler(TimeSyncComponent owner, SyncTSComponent serv) {
		super(serv);
		this.owner = owner;
	}
}
