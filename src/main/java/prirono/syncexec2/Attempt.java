/*
 * Tracks one try of a RetryingOperation against the address at index. The try is valid from
 * minTime, the earliest the parent may start another try, until maxTime, after which the parent
 * prunes it. After makeAttempt returns, the parent sets index, policy and parent through the
 * static accessors. Once the attempt shuts down, onPrepare frees the parent's active slot or
 * wait-queue entry, records the status there and queues the parent's retry runnable.
 */
package prirono.syncexec2;

import prirono.LongPair2;
import prirono.ProxyConfig;

 /** One connection attempt made on behalf of a {@link RetryingOperation}.
  * 
  * On shutdown it removes itself from its parent, records its result there
  * and lets the parent schedule the next attempts.
  */
 public class Attempt extends RunnableComponent {
	 private LongPair2 policy;
	 private int index;
	 private RetryingOperation parent;
	 protected long minTime;
	 protected long maxTime;
	 /**
	  * Clearing parent at the end makes any later call skip the reporting. An attempt the parent
	  * detached before abandoning it skips the reporting too.
	  */
	 @Override
	 protected void onPrepare() {
			if (parent != null) {
				if (RetryingOperation.attemptsOf(parent)[index] == this) {
					RetryingOperation r = parent;
					RetryingOperation.setActiveCount(r, RetryingOperation.activeCountOf(r) - 1);
					RetryingOperation.attemptsOf(parent)[index] = null;
				} else {
					RetryingOperation.waitQueueOf(parent).remove(this);
				}
				RetryingOperation.recordResultOf(parent, this);
				component.enqueueReady(RetryingOperation.runnableOf(parent));
				parent = null;
			}
		 super.onPrepare();
	 }
	 
		protected void onAbandoned(final RetryingOperation parent) {
			requestShutdown();
		}
		static void setIndex(Attempt attempt, int index) {
			attempt.index = index;
		}
		static int indexOf(Attempt attempt) {
			return attempt.index;
		}
		protected final boolean accepts(ProxyConfig proxy) {
			return false;
		}

	Attempt(SyncTSComponent component, int code, Attempt unused) {
		this(component, code);
	}
	
	private Attempt(SyncTSComponent component, int code) {
			super(component);
			shutdownWithCode(code);
		}
	
	static void setPolicy(Attempt attempt, LongPair2 value) {
		attempt.policy = value;
	}
	static LongPair2 policyOf(Attempt attempt) {
		return attempt.policy;
	}
	 
	static void setParent(Attempt attempt, RetryingOperation value) {
		attempt.parent = value;
	}static RetryingOperation parentOf(Attempt attempt) {
		return attempt.parent;
	}



			protected Attempt(SyncTSComponent component, RetryingOperation op) {
				super(component);
		// Starting at time T with the defaults retryDelay 1000 and timeout 7000, this gives
		// minTime T+1000 and maxTime T+7000.
		minTime = maxTime = component.currentTimeMillis();
		if (op != null) {
			minTime += op.retryDelay;
			maxTime += op.timeout;
		}
			}

			protected Attempt(RetryingOperation op) {
				this(op.component, op);
			}
}
