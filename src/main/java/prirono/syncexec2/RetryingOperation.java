package prirono.syncexec2;

import prirono.AbstractSocketHandle;
import prirono.Assert;
import prirono.LongPair2;
import prirono.Logger;
import prirono.ProxyConfig;
import prirono.collect.util.PooledLinkedList;
import prirono.util.CharArray;

/**
 * Makes attempts over attemptCount addresses in round robin, allowing at most min(maxAttempts,
 * attemptCount) attempts per restart.
 */
public abstract class RetryingOperation extends RunnableComponent {
	final private Runnable 				retryRunnable = new TaskRunner(this);
	final private PooledLinkedList waitQueue = new PooledLinkedList();
	
	private int 				nextIndex;
	private long 				nextTime;
	private int 				attemptCount;
	private Attempt[] 	attempts;
	private int[] 			attemptCodes;
	private int 				lastCode;
	private int 				activeCount;
	private int 				pendingCount;
	
	/** The retry policy handed to the retry monitor */
	public LongPair2 retryPolicy =  LongPair2.ZERO_PAIR;
	/** The number of active attempts above which no new attempt is started before the next due time */
	public int 				concurrency = 1;
	/** The maximum number of connection attempts per restart */
	public int 				maxAttempts = Integer.MAX_VALUE;
	/** Time between consecutive connection attempts */
	public int 				retryDelay = 1000;
	/** Time from when a connection attempt starts until it is considered timed out */
	public int 			timeout = 7000;
	/** The name to use for logging and debugging */
	protected final String 			name;

	/** Override this method to configure this instance.
	 * 
	 * Call {@link #startAttempts(int)} to actually connect */
	@Override
	abstract protected void onInit();
	
	/** Allocates a new Attempt instance to manage an attempt for address[index].
	 * The returned attempt may already be shut down with a status.
	 * */
	abstract protected Attempt makeAttempt(int index);
	
	/** Returns an informative address item for the given attempt
	 * 
	 * used for logging and error messages 
	 * */
	abstract protected String addressAt(int index);
	
	/** Starts the required number of connection attempts. */
	protected final void startAttempts(int count) {
		// The arrays are sized once here, so makeAttempt and addressAt only ever see indices from
		// 0 to count-1.
		attemptCount = count;
		attemptCodes = new int[count];
		attempts = new Attempt[count];
		connector = new TaskWrapper(this, component, retryPolicy, this, name);
		addChildTask(connector);
		connector.start();
		restart();
	}
	

	@Override	
	protected final void onPrepare() {
		component.unschedule(retryRunnable);
		// Every maxTime is at or below Long.MAX_VALUE, so all cached attempts are dropped into the
		// wait queue before they are released.
		pruneAttempts(Long.MAX_VALUE, null);
		while (!waitQueue.isEmpty()) {
			Attempt attempt = (Attempt) waitQueue.removeFirst();
			if (!attempt.isShutdown()) {
				Assert.logAssertion(Attempt.parentOf(attempt) == this);
				// Parent is cleared before onAbandoned, so the attempt's onPrepare, which reports
				// back only while a parent is set, leaves this operation alone.
				Attempt.setParent(attempt, null);
				attempt.onAbandoned(this);
			}
		}
		super.onPrepare();
	}
	
	/**
	 * Counts and clears the previous codes and resets lastCode. Because Attempt.accepts always
	 * returns false, the prune drops every cached attempt.
	 */
	private void restart() {
		int count = 0;
		for (int i = 0; i < attemptCount; i++) {
			// 40027: communication impossible
			if (attemptCodes[i] == 40027) {
				count++;
			}
			attemptCodes[i] = 0;
		}
		// 40029 ranks 0, so any later recorded code other than 40001 replaces it.
		lastCode = 40029;
		if (count != 0) {
			Logger.logLevel("Restarting "+this+"\n"+count+" attempts previously failed with Communication Impossible", 15, name);
		}
		pruneAttempts(0, component.getClockTimer().getProxyConfig());
		// For example, the default maxAttempts with 3 addresses gives 3 attempts per restart.
		pendingCount = Math.min(maxAttempts, attemptCount);
		scheduleNext();
	}
	
	private void reportFailure() {
		CharArray buf = new CharArray();
		buf.appendObject(this).appendNullable(": All communication attempts have failed");
		for (int i = 0; i < attemptCount; i++) {
			if (attemptCodes[i] != 0) {
				buf.appendNullable("\n  ").appendNullable(addressAt(i));
				buf.appendNullable(": ").appendNullable(StatusMessages.describe(attemptCodes[i]));
			}
		}
		Logger.logLevel(buf.toString(), 12, name);
	}
	

	/**
	 * Starts attempts while some are pending and either fewer than concurrency are active or
	 * nextTime has passed. Otherwise it waits until nextTime, or until the latest maxTime of the
	 * active attempts. When nothing is pending or active, it reports failure and hands over to the
	 * connector.
	 */
	private void scheduleNext() {
		if (isRunning()) {
			long now = component.currentTimeMillis();
			// nextTime is rebuilt from the minTime of the kept attempts, first by pruneAttempts
			// and then by tryAttempt.
			nextTime = 0;
			pruneAttempts(now, null);
			while (true) {
				if (pendingCount <= 0 || (activeCount >= concurrency && now < nextTime)) {
					if (pendingCount > 0) {
						component.scheduleAfterSlices(nextTime, 100, retryRunnable);
						return;
					} else if (activeCount != 0) {
						long lastTime = 0;
						for (Attempt attempt : attempts) {
							if (attempt != null) {
								lastTime = Math.max(lastTime,attempt.maxTime);
							}
						}
						component.scheduleAfterSlices(lastTime,100,retryRunnable);
						return;
					} else {
						reportFailure();
						component.unschedule(retryRunnable);
						connector.ensureHandle();
						return;
					}
				} else if (tryAttempt(nextIndex)) {
					// Round-robin wrap; with 3 addresses, starting at index 2 runs 2, 0, 1.
					if (++nextIndex >= attemptCount) {
						nextIndex = 0;
					}
					// Once the last allowed attempt is used, the next restart begins at index 0.
					if (--pendingCount <= 0) {
						nextIndex = 0;
					}
				}
				// Starting an attempt can stop this operation, and then the loop must end.
				if (!isRunning())
					return;
			}
		}
	}
	/* Drops the cached attempts that are no longer usable and moves them to the wait queue. */
	private void pruneAttempts(long now, ProxyConfig current) {
		for (int i = 0; i < attemptCount; i++) {
			Attempt attempt = attempts[i];
			if (attempt != null) {
				// With a proxy, attempts that accept it are kept; without one, attempts not yet
				// timed out at now are kept. Kept attempts push nextTime to their minTime.
				if (current != null ? attempt.accepts(current) : attempt.maxTime > now) {
					nextTime = Math.max(nextTime, attempt.minTime);
				} else {
					attempts[i] = null;
					activeCount--;
					waitQueue.addLast(attempt);
				}
			}
		}
	}

	
	/** Start a connection attempt if not already trying to start this connection and return true
	 * otherwise complete immediately and return false.
	 */
	private boolean tryAttempt(int index) {
		boolean success = true;
		// An occupied slot starts nothing and returns true, which still uses up one pending
		// attempt.
		if (attempts[index] == null) {
			Attempt attempt = makeAttempt(index);
			Assert.logAssertion(Attempt.parentOf(attempt) == null);
			Assert.logAssertion(attempt.component == component);
			boolean waiting;
			// An attempt without a policy gets the clock timer's policy and is started. One that
			// already has a policy waits if it has timed out, or if its policy is weaker than the
			// connector's and it does not accept the current proxy.
			if ((Attempt.policyOf(attempt)) == null) {
				Attempt.setPolicy(attempt, component.getClockTimer().getOwnerTable().nextProxy());
				attempt.start();
				waiting = false;
			} else {
				waiting = attempt.maxTime <= component.currentTimeMillis()
					|| (Attempt.policyOf(attempt).second < connector.getConfig().second
							&& !attempt
									.accepts(component.getClockTimer().getProxyConfig()));
			} 
			Attempt.setIndex(attempt,index);
			// An attempt that is already finished only records its result; it never takes the
			// slot.
			if (attempt.isShutdown()) {
				recordResult(attempt);
			} else if (!isRunning()) {
				attempt.onAbandoned(this);
				success = false;
			} else  {
				Attempt.setParent(attempt, this);
				attemptCodes[index] = attempt.getStatusCode();
				// Waiting attempts are parked in the queue and do not count as active.
				if (waiting) {
					waitQueue.addLast(attempt);				
				} else {
					activeCount++;
					attempts[index] = attempt;
					nextTime = Math.max(nextTime, attempt.minTime);
				}
			}
		}
		return success;
	}
		
	static int lastCodeOf(RetryingOperation operation) {
		return operation.lastCode;
	}

	private void recordResult(Attempt attempt) {
		int status = attempt.getStatusCode();
		attemptCodes[Attempt.indexOf(attempt)] = status;
		// 40001 lowers concurrency by one but never below 1; any other code replaces lastCode only
		// if it ranks higher.
		if (status == 40001) {
			if (concurrency > 1) {
				concurrency--;
			}
		} else if (rankCode(status) > rankCode(lastCode)) {
			lastCode = status;
		}
	}

	static boolean shutdownWithCodeOf(RetryingOperation operation, int code) {
		return operation.shutdownWithCode(code);
	}

	static Runnable runnableOf(RetryingOperation operation) {
		return operation.retryRunnable;
	}

	/** Ranks a failure code; the highest ranked failure is kept as the last code. */
	private static int rankCode(int code) {
		switch (code) {
		case 40027:
			return 100;
		case 40029:
			return 0;
		case 40104:
			return 800;
		case 40108:
			return 1000;
		default:
			return 500;
		}
	}

	static Attempt[] attemptsOf(RetryingOperation operation) {
		return operation.attempts;
	}

	static PooledLinkedList waitQueueOf(RetryingOperation operation) {
		return operation.waitQueue;
	}

	static void restartOf(RetryingOperation operation) {
		operation.restart();
	}

	static void setActiveCount(RetryingOperation operation, int count) {
		operation.activeCount = count;
	}

	static void recordResultOf(RetryingOperation operation, Attempt attempt) {
		operation.recordResult(attempt);
	}

	static int activeCountOf(RetryingOperation operation) {
		return operation.activeCount;
	}

	static void scheduleNextOf(RetryingOperation operation) {
		operation.scheduleNext();
	}

	private AbstractSocketHandle connector;

	/** Returns an Attempt that is already shut down with the given status code */
	protected final Attempt newAttempt(int code) {
		// Such an attempt keeps minTime and maxTime at 0, so it counts as timed out at once.
		return new Attempt(component, code, null);
	}
	
	
	@Override
	public abstract String toString();

	public RetryingOperation(SyncTSComponent component, String name) {
		super(component);
		this.name = name;
	}
}
