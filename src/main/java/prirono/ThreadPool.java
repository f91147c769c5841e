/*
 * Lends out worker threads under one monitor that guards both lists and the counters. acquire
 * returns the most recently retired idle thread or creates and starts a new one; retire returns a
 * thread to the idle list, or ends its work when reuse is off; release drops it from both lists;
 * dump describes every listed thread.
 */
package prirono;

import prirono.collect.util.IIterator;
import prirono.collect.util.PooledLinkedList;
import prirono.util.CharArray;

public final
class ThreadPool {
	/**
	 * Used as a stack: retire adds at the front and acquire takes from the front, so the last
	 * thread retired is reused first.
	 */
	private final PooledLinkedList idleThreads = new PooledLinkedList();
	/**
	 * Each created thread until release, idle or busy; dump walks this list.
	 */
	private final PooledLinkedList allThreads = new PooledLinkedList();
	private final Monitor lock = Monitor.create("ThreadPool");
	private boolean reuseEnabled = true;
	private int createdCount = 0;
	private int busyCount = 0;
	
	void release(OctoThread $) {
		final Monitor $2 = this.lock;
		synchronized ($2) {
			idleThreads.remove($);
			allThreads.remove($);
		}
	}
	
	String dump() {
		final Monitor $ = this.lock;
		synchronized ($) {
			final CharArray result = new CharArray();
			for (IIterator it = allThreads.iterator(); it.hasNext2();) {
				final OctoThread thread = (OctoThread) it.next();
				final OctoThread2 work = thread.currentWork();
				// A thread with no current work is printed as sleeping; every entry shows its last
				// timestamp in hex.
				if (work == null) {
					result.appendString("Sleeping Thread (0x").appendString(Long.toHexString(thread.getLastTimestamp()))
							.appendString(")\n\n");
				} else {
					result.appendString("Thread: ").appendString(work.getName()).appendString(" (0x")
							.appendString(
									Long.toHexString(thread.getLastTimestamp()))
							.appendString(")\n");
					result
							.appendString("Stacktrace:\n").appendString(
									work.getStatus()).appendString("\n\n");
				}
			}
			return result.toString();
		}
	}
	
	ThreadPool(int priority) {
		this.priority = priority;
	}
	
	void retire(OctoThread $) { // work is done
		final Monitor $2 = this.lock;
		synchronized ($2) {
			if (reuseEnabled) {
				idleThreads.addFirst($);
			} else {
				$.finishWork();
			}
		}
	}
	
	OctoThread acquire() {
		final Monitor $ = this.lock;
		synchronized ($) {
			OctoThread result;
			// A new thread is created and started under the lock. No thread limit is checked here.
			if (!reuseEnabled || idleThreads.size() == 0) {
				result = new OctoThread(this);
				allThreads.add(result);
				result.start();
				createdCount++;
				busyCount++;
			} else {
				busyCount++;
				result = (OctoThread) idleThreads.removeFirst();
			}
			
			return result;
		}
	}
	
	int getPriority() {
		return priority;
	}
	
	private final int priority;
}
