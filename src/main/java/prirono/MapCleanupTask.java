package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.syncexec2.ChildrenUtil;

public class MapCleanupTask implements Runnable {
	final RequestTracker owner;
	public void run() {
		// All pending requests are completed first. Then every callback key is unregistered from
		// the cursor's registry.
		ChildrenUtil.completeAllDefault(new CircularArrayList(owner.requestList));

		Object[] allCallbacks = owner.callbackList.keys();

		for (int i = 0; i < allCallbacks.length; i++) {
			owner.cursor.registry.unregister(allCallbacks[i]);
		}
	}

	MapCleanupTask(RequestTracker owner0) {
		this.owner = owner0;
	}
}
