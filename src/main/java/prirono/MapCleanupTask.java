package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.ChildrenUtil;

public class MapCleanupTask implements Runnable {
	final RequestTracker owner;
	public void run() {
		// All pending requests are completed first. Then every callback key is removed from the
		// counter system's pending counters.
		ChildrenUtil.completeAllDefault(new CircularArrayList(owner.requestList));

		Object[] allCallbacks = owner.callbackList.keys();

		for (int i = 0; i < allCallbacks.length; i++) {
			owner.owner.pendingCounters.remove(allCallbacks[i]);
		}
	}

	MapCleanupTask(RequestTracker owner0) {
		this.owner = owner0;
	}
}
