package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.CharArray;

/**
 * Keep multiple connections to our peers.
 */
public abstract class PooledConnector extends TaskBalancer {

	private Runnable retryTask;

	private Runnable waitTask;

	private boolean stopped;

	protected final HashMap connections2 = new HashMap();

	/**
	 * Counts connection failures; tooManyFailures() compares it with a limit that grows with the
	 * number of slots.
	 */
	int failureCount = 0;

	boolean alternate;

	/**
	 * Requested connections not yet resolved; they count as held in shouldContinue().
	 */
	private int pendingConnects;

	final int targetCount;

	protected PooledConnector(SyncTSComponent component, int level,
			int connectionCount, String name) {
		super(component, level, name);
		targetCount = connectionCount;
	}

	@Override
	protected final boolean shouldContinue(boolean stopping) {
		/* Check how many connections we want, and how many we have. */
		stopped = stopping;
		// While not stopping, two connections are enough; only when stopping is targetCount
		// wanted. Pending connects count as held.
		int want = stopping ? targetCount : 2;
		int c = pendingConnects;
		int have = c + getActiveConnections().length;
		if (have >= want) {
			/* We have enough. */
			return false;
		}
		SlotHandler slot = pickConnection(null);
		if (slot != null) {
			if (retryTask != null) {
				// A usable slot has been found, so the pending retry is cancelled.
				component.unschedule(retryTask);
				retryTask = null;
			}
			return requestConnection(slot,
					" for we have only " + have + "<" + want);
		}
		/* We cannot connect. */
		if (have == 0) {
			Logger.logLevel("Oops, cannot open new connection, and we have none!", 12, name);
			if (retryTask == null) {
				// With no connection and no usable slot, a status task runs after 5100 ms, and the
				// wait task is scheduled again every time this happens.
				retryTask = createStatusRunnable(40127);
				component.scheduleAfterDelay(5100, retryTask);
			}
			if (waitTask == null) {
				waitTask = new FlushTask4(this);
			}
			component.scheduleAfterDelay(1000, waitTask);
		}
		return true;
	}

	private SlotHandler pickConnection(WorkQueueConnection forbidden) {
		SlotHandler have;
		/*
		 * Check our current connections.
		 */
		boolean retry;
		int total = connections2.size();
		switch (total) {
		case 0:
			have = null;
			break;
		case 1:
			SlotHandler tmp = (SlotHandler) connections2.getFirstValue();
			// With one slot only isBusy() is checked, not back-off.
			have = tmp.isBusy() ? null : tmp;
			break;
		default:
			long now = component.currentTimeMillis();
			/* Find all valid connections. */
			int noPriority = 0;
			IMapIterator it = connections2.iterator();
			while (it.hasNext2()) {
				SlotHandler tmp2 = (SlotHandler) it.nextValue();
				// index is reset here and then counts how many active connections use each slot.
				tmp2.index = 0;
				if (!tmp2.isBusy() && !tmp2.isBackingOff(now)) {
					noPriority++;
				}
			}
			if (noPriority == 0) {
				have = null;
				break;
			}
			/*
			 * Count how many slots the active connections use.
			 */
			WorkQueueConnection[] active = getActiveConnections();
			int busy = 0;
			for (int i = active.length; --i >= 0;) {
				WorkQueueConnection conn = active[i];
				if (conn == forbidden) {
					continue;
				}
				SlotHandler slot = (SlotHandler) conn.context;
				if (slot.index == 0) {
					busy++;
				}
				slot.index++;
			}
			// While fewer than 3 distinct slots are in use and more slots are free, only unused
			// slots are picked. Example: busy 2, noPriority 4 gives retry true.
			retry = busy < 3 && busy < noPriority;
			/*
			 * Now, pick one of the slots with highest priority.
			 */
			it = connections2.iterator();
			SlotHandler pick = null;
			int best = Integer.MIN_VALUE;
			while (it.hasNext2()) {
				SlotHandler handler = (SlotHandler) it.nextValue();
				// Slots still backing off after a failure are not picked.
				if (!handler.isBackingOff(now) && !handler.isBusy()
						&& (!retry || handler.index == 0)
						&& handler.index < handler.maxPriority) {
					int factor = handler.getCount() - handler.priorityFor(alternate);
					/* Now decide if it is better. */
					if (factor >= best) {
						best = factor;
						pick = handler;
					}
				}
			}
			have = pick;
		}
		return have;
	}

	private boolean requestConnection(SlotHandler slot, String why) {
		boolean rv = slot != null;
		if (rv) {
			Assert.logAssertion(!slot.busy);
			CharArray message = new CharArray();
			message.appendString("Request connection to ").appendObject(slot)
					.appendString(why);
			describe(message);
			Logger.logLevel(message, 100, name);
			// busy and pendingConnects are undone by releaseSlot().
			slot.busy = true;
			pendingConnects++;
			slot.onActivate();
			// Flipped so the next pick weighs priorities the other way.
			alternate = !alternate;
		}
		return rv;
	}

	static boolean wantMore(PooledConnector this1) {
		return this1.stopped;
	}

	/**
	 * Record a failed connection attempt.
	 * 
	 * @param child
	 *            The failed child
	 * @param release
	 *            Whether this is a pending request we need to release.
	 */
	final void connectionFailed(SlotHandler child, boolean release) {
		if (release) {
			releaseSlot(child);
		}
		Logger.logLevel("Connection to " + child + " failed for "
				+ this, 15, name);
		// retryAt keeps this slot out of pickConnection() while it backs off.
		child.retryAt = component.currentTimeMillis();
		failureCount++;
		/*
		 * Check for too many failures.
		 */
		if (tooManyFailures() && connectionCount() == 0) {
			Logger.logLevel("Too many consecutive failures for "
					+ this + "; shutting down", 12, name);
			shutdownWithCode(40100);
		} else {
			scheduleFlush();
		}
	}

	@Override
	protected final void onAutoRetire(WorkQueueConnection slot) {
		if (connections2.size() > 1 && !tooManyFailures()) {
			SlotHandler other = pickConnection(slot);
			if (other != null && other != slot.context) {
				// Below targetCount the better slot is added; at targetCount this connection is
				// closed to make room.
				if (connectionCount() < targetCount) {
					requestConnection(other, " - it may be better than "
							+ slot);
				} else {
					Logger.logLevel("Auto-retire " + slot
							+ " - we want to try " + other, 100,
							name);
					slot.close();
				}
			}
		}
	}

	@Override
	protected void onPrepare() {
		if (retryTask != null) {
			component.unschedule(retryTask);
		}
		if (waitTask != null) {
			component.unschedule(waitTask);
		}
		super.onPrepare();
	}

	/**
	 * Drop the child from the list of connections.
	 */
	@Override
	protected final void removeConnection(WorkQueueConnection child) {
		((SlotHandler) child.context).clearOwnerIf(child);
		super.removeConnection(child);
	}

	private boolean tooManyFailures() {
		// Example: with 3 slots the limit is 3*4+12 = 24, so the 25th failure counts as too many.
		return failureCount > connections2.size() * 4 + 12;
	}

	final void releaseSlot(SlotHandler failedSlot) {
		// Only a busy slot is released, so a second call has no effect.
		if (failedSlot.busy) {
			pendingConnects--;
			failedSlot.busy = false;
		}
	}

}
