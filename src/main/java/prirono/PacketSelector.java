package prirono;

import prirono.collect.util.BasicIterator;

/**
 * Walks pending items in order and dispatches each one to the connection with the lowest estimated
 * cost minus its queued count. It stops at the first item the balancer cannot run, or when
 * capacity runs out.
 */
public final
class PacketSelector implements MatchCallback {
	
	// select target and packets in order to minimize the total transport time.
	// use the cost function of the schedulers.
	@Override public
	boolean accept(TaskBalancer balancer, WorkQueueConnection[] connections, boolean parole) {
		// Outside parole mode, only connections whose budget is zero or below are considered.
		final int budget = (parole ? 3599999 : 0);
		// scheduler kept from the previous item
		WorkQueueConnection preferred = null;
		WorkQueueConnection candidate;
		QueueItem item;
		int minCost, size;
		boolean blocked = false;
		for (BasicIterator it = balancer.pendingIterator(); balancer.pendingCount() > 0
				&& it.hasNext2(); ) {
			item = (QueueItem) it.next();
			
			if (!balancer.canRun(item)) {
				break;
			}
			size = item.getSize();
			// check the kept scheduler first.
			if ((preferred != null) && preferred.canAccept(item)) {
				balancer.dispatch(item, preferred, "worthy", it);
				preferred = null;
				continue;
			}
			int busy = 0; // set when a scheduler cannot accept the item.
			int deficit;
			minCost = 0;
			candidate = null; // candidate scheduler to select
			for (int i = 0; i < connections.length; i++) {
				final WorkQueueConnection connection = connections[i];
				if ((connection).budget > budget) {
					continue;
				}
				
				if (!connection.canAccept(item)) {
					busy = 1;
					continue;
				}
				
				// Example: an estimate of 50 with 20 already counted gives a deficit of 30.
				deficit = connection.estimateCost(size)
						- connection.context
								.getCount();
				// Only a strictly lower deficit replaces the candidate, so on ties the earlier
				// connection wins.
				if (candidate == null
						|| minCost > deficit) {
					minCost = deficit;
					candidate = connection;
				}
			}
			if (candidate == null) {
				// No candidate and no connection refused the item, so every connection was skipped
				// for budget.
				if (busy == 0) { // return if no one is really busy.
					return true;
				}
				// set blocked if all schedulers are not able to accept the
				// packet.
				if (!blocked) {
					// Checked again without the budget filter: blocked only when no connection at
					// all can accept the item.
					int i = 0;
					for (; i < connections.length; i++) {
						if (connections[i].canAccept(item)) {
							break;
						}
					}
					blocked = (i == connections.length);
				}
			} else { // schedule the item using the candidate.
				if (parole) { // dispatch it in "parole" mode.
					balancer.dispatch(item, candidate, "flushing",
							it);
					// On status 10006 the item goes back to the balancer and selection stops.
					if (candidate.getStatusCode() == 10006) {
						balancer.reschedule(item);
						return false;
					}
					continue;
				}
				
				// For the last item, with a candidate idle for at least three cycles, a control
				// task is sent along and selection ends.
				if ((candidate).idleCycles >= 3 && !it.hasNext2()) {
					QueueItem end = balancer.allocTask();
					// include a large control message with the item when it is worth it
					if (!end.isExpired() && end.getSize() * 2 >= size) {
						balancer.dispatch(item, candidate, "expected in " + minCost,
								it);
						balancer.dispatch(end, candidate, "large ping", null);
					} else {
						balancer.dispatch(end, candidate, "ping", null);
						balancer.dispatch(item, candidate, "exepected in "
								+ minCost, it);
					}
					balancer.reservedSlots += connections.length;
					return blocked;
				}
				
				balancer.dispatch(item, candidate, "expected in " + minCost, it);
				// Strictly more than three idle cycles makes this candidate the first choice for
				// the next item.
				if ((candidate).idleCycles > 3) {
					preferred = candidate;
				}
			}
		}
		return blocked;
	}
}
