/*
 * Runs the select loop for one TcpSelector. Each pass detaches the factory's queued runQueue under
 * factory.lock and fetches ready entries from the pending callback. It then schedules the detached
 * tasks, and when entries arrived it schedules the factory itself on its component. Failed fetches
 * and long runs of empty fetches lead to a new selector; giving up marks the factory closed with
 * the fatal status. On exit, a ComponentStarter is scheduled with the final status and, after a
 * fatal error, every registered operation.
 */
package prirono;

import java.io.IOException;

import prirono.collect.util.IIterator;
import prirono.syncexec2.RunnableSet;
import prirono.syncexec2.Status;
import prirono.syncexec2.StatusCodes;

public final class SelectorThread extends OctoThread2 {
	@Override
	public void execute() {
		Logger.logLevel("Select thread started for factory " + factory.transport, 15, "TcpSel");
		// Stays ABORTED if an exception escapes; it becomes COMPLETED only on a normal exit from
		// the loop, and the fatal error status on give-up paths.
		Status endStatus = StatusCodes.ABORTED;
		try {
			if (!recreateSelector()) {
				factory.closed = true;
				endStatus = TcpSelector.getFatalError();
				return;
			}
		 loop:
			while (true) {
				// Both counters restart each time the outer loop is re-entered after a successful
				// dispatch.
				int idleCount = 0;
				int consecutiveFailCount = 0;
				while (true) {
					if (!factory.hasRunningStatus()) {
						break loop;
					}
					RunnableSet runtasks;
					// The queue is detached and cleared under the lock. The tasks are scheduled
					// only after fetchAll returns or fails, so a failed fetch still runs them.
					synchronized (factory.lock) {
						runtasks = factory.runQueue;
						if (runtasks != null) {
							TcpSelector.getPendingCallback(factory).wakeup();
							factory.runQueue = null;
						}
					}
					try {
						factory.entries = TcpSelector.getPendingCallback(factory).fetchAll();
					} catch (IOException e) {
						if (!factory.hasRunningStatus()) {
							break loop;
						}
						Logger.logFull(e, "Select failed for " + TcpSelector.getPendingCallback(factory) + ": ", 138, "TcpSel");
						if (runtasks != null) {
							factory.component.scheduleMT(runtasks);
						}
						// Failures one to four recreate the selector and retry. The fifth in a row
						// ends the thread with the fatal error status.
						consecutiveFailCount++;
						if (consecutiveFailCount >= 5) {
							Logger.logLevel(consecutiveFailCount + " consecutive selector failures. Give up!", 10, "TcpSel");
							factory.closed = true;
							endStatus = TcpSelector.getFatalError();
							return;
						}
						if (recreateSelector()) {
							continue;
						}
						factory.closed = true;
						endStatus = TcpSelector.getFatalError();
						return;
					}
					if (runtasks != null) {
						factory.component.scheduleMT(runtasks);
					}
					if (factory.entries.size() == 0) {
						// 1000 empty fetches in a row are treated as spinning. The selector is
						// recreated and both counters reset; an empty fetch short of that only
						// clears the failure count.
						if (++idleCount >= 1000) {
							Logger.logLevel("Selector is probably spinning. Recreate it as workaround for jdk bug", 10, "TcpSel");
							if (recreateSelector()) {
								consecutiveFailCount = idleCount = 0;
								continue;
							}
							factory.closed = true;
							endStatus = TcpSelector.getFatalError();
							return;
						}
						consecutiveFailCount = 0;
						continue;
					}
					// If scheduleMT returns false, the loop ends and the status is COMPLETED.
					if (factory.component.scheduleMT(factory)) {
						factory.idleWaiter.wake();
						// restart with fresh counters
						continue loop;
					}
					break loop;
				}
			}
			endStatus = StatusCodes.COMPLETED;
		} finally {
			PendingOperation[] notTerminated;
			// Only a fatal exit collects the registered operations under the lock; every other
			// exit passes an empty array.
			if (endStatus == TcpSelector.getFatalError()) {
				synchronized (factory.lock) {
					notTerminated = new PendingOperation[factory.registrations.size()];
					factory.registrations.keys(notTerminated);
				}
			} else {
				notTerminated = new PendingOperation[0];
			}
			if (TcpSelector.getPendingCallback(factory) != null) {
				TcpSelector.getPendingCallback(factory).execute();
			}
			ComponentStarter starter = new ComponentStarter(this, notTerminated, endStatus);
			factory.component.scheduleMT(starter);
			Logger.logLevel(factory + ": select thread exits with status " + factory.getStatusName(), 15, "TcpSel");
		}
	}

	final TcpSelector factory;
	/**
	 * Under the lock, runs execute on the old pending callback and clears both callbacks. It then
	 * opens a new selector outside the lock, so factory.lock is not held during the open. Next it
	 * installs the selector and restarts each registration under the lock, and finally schedules a
	 * TaskCompletionRunner. It returns false only when opening throws IOException.
	 */
	private boolean recreateSelector() {
		FetchingComponent p;
		synchronized (factory.lock) {
			if (TcpSelector.getPendingCallback(factory) != null) {
				TcpSelector.getPendingCallback(factory).execute();
				TcpSelector.setPendingCallback(factory, (FetchingComponent)null);
			}
			TcpSelector.setActiveCallback(factory, null);
		}
		try {
			p = factory.transport.openSelector(false);
		} catch (IOException e) {
			Logger.logFull(e, "Could not create new selector!", 5, "TcpSel");
			return false;
		}
		p.attachTo(factory.component);
		synchronized (factory.lock) {
			TcpSelector.setPendingCallback(factory, p);
			IIterator it = factory.registrations.iterator();
			while (it.hasNext2()) {
				((PendingOperation)it.next()).restart();
			}
		}
		factory.component.scheduleMT(new TaskCompletionRunner(this, p));
		return true;
	}

	SelectorThread(TcpSelector factory) {
		super(factory.component.name + ":select");
		this.factory = factory;
	}

	static TcpSelector getFactory(SelectorThread selectorThread) {
		return selectorThread.factory;
	}

}
