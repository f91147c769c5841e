package prirono.syncexec2;

import prirono.Assert;
import prirono.Logger;
import prirono.collect.util.HashArraySet;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.util.TaskFactory;

/** Operation that handles shutdown of children, completions and shutdown preventors
 *
 */
public class ShutdownOperation extends OperationBase implements Operation, Preventable {

	/**
	 * Each successful addPreventor must be matched by one allowShutdown with the same key;
	 * completions wait while preventCount is above zero.
	 */
	private final HashObjectSet preventorIds = new HashObjectSet(7);
	private int preventCount = 0;

	/** Completions from external components */
	private HashArraySet completions = new HashArraySet(7);

	/** Completions from child components */
	private HashArraySet children = new HashArraySet(7);

	/** Ends up calling upon children being shutdown by self */
	protected final void scheduleChildShutdown(Operation child, boolean ignoreProvided, int status, boolean runnableNeeded, String logTag){
		ShutdownIfEssential shutdownIfEssential = new ShutdownIfEssential(this, ignoreProvided, child, status, logTag);
		boolean isApplied = child.runOrDefer(shutdownIfEssential);
		// If the child was already complete, addCompletion ran the check at once and returned
		// false, so no finalizer is added.
		if (isApplied && runnableNeeded)
			addFinalizer(TaskFactory.createDispatchTask(child, shutdownIfEssential));
	}

	/* ========================================== prevent shutdown ======================= */
	/** Prevents the completions from running until the key is allowed again
	 *
	 */
	protected final boolean addPreventor(Object key) {
		// Must not attach to
		if (isShutdownComplete())
			return false;

		// Just prevent this and we don't have to lock
		preventCount++;

		/**
		 * Remember the id for later removal
		 */
		if (!preventorIds.add(key))
			Assert.logAssertion(false, "id already prevents shutdown: " + key);
		
		// Returns false once shutdown is complete, because completions can no longer be held back.
		return true;
	}

	/**
	 * Finalizers and child completers share the children set. It becomes null before any entry
	 * runs, so entries run once and entries added meanwhile run at once.
	 */
	private void runChildShutdowns() {
		if (children == null) 
			return;
		
		if (children.isEmpty()) {
			children = null;
			return;
		}
		
		if (children.size() == 1) {
			Runnable toRun = (Runnable)children.getFirstKey();
			children = null;
			toRun.run();
			return;
		}
		
		IIterator keys = children.nodeIterator();
		children = null;
		while (keys.hasNext2())
			((Runnable)keys.next()).run();		
	}

	private void runCompletions() {
		// Completions run only after shutdown with no preventors left. The field is cleared first,
		// so isShutdownComplete is true and later addCompletion calls run immediately.
		if (!isShutdown() || preventCount > 0 || completions == null) 
			return;

		if (completions.isEmpty()) {
			completions = null;
		} else if (completions.size() == 1) {
			Runnable toRun = (Runnable)completions.getFirstKey();
			completions = null;
			toRun.run();
		} else {
			IIterator keys = completions.nodeIterator();
			completions = null;
			while (keys.hasNext2())
				((Runnable)keys.next()).run();
		}
		
		// Called exactly once, after every completion has run.
		onShutdownComplete();
	}
	
	/**
	 * Releases a preventor added by addPreventor
	 *
	 * @param key Must be identical objects.
	 */
	protected final void allowShutdown(Object key) {
		if (!preventorIds.remove(key))
			Assert.logAssertion(false, "id is an unknown shutdown preventor ("+preventorIds.size()+"): " + key);

		// The count never drops below zero; an unmatched allow only logs.
		if (preventCount <= 0) {
			Logger.logLevel("Cannot allow shutdown on " + this + " class " + getClass(), 5, "StdShtdn");
			return;
		}

		// Just prevent this and we don't have to lock
		preventCount--;

		// Releasing the last preventor after shutdown runs the completions here.
		runCompletions();
	}

	/* ========================================== handle childs shutdown ======================= */
	/** Removes the completer of a child that is not done yet
	 * @param child
	 */
	protected final boolean unregisterChild(Operation child) {
		// What is already done is done
		if (child.isIdle()) return false;

		if (children == null)
			return false;

		// A fresh ChildCompleter serves as the lookup key for the one added by waitForChild.
		ChildCompleter completer = new ChildCompleter(this, child);

		// Remove the Completer 
		children.removeKey(completer);

		// Unregister the completer from the child
		child.withdrawTask(completer);

		return true;
	}


	protected void onShutdownComplete() {

	}

	/**
	 *
	 * To be used as a base for shutdown - timed task
	 *
	 * @param child If this runnable shuts down we will schedule an a shutdown
	 */
	protected boolean waitForChild(Operation child) {
		/* Child is already done */
		if (child.isIdle()) 
			return hasRunningStatus();

		/* No point in allocating a completer since we are complete */
		if (completions == null) {
			// This operation is already complete, so no completer is kept; the stop reason is
			// attached to the child instead.
			child.register(getStopReason());
			return false;
		}
		
		ChildCompleter completer = new ChildCompleter(this, child);

		child.runOrDefer(completer);

		// The children have already been shut down
		if (children == null) {
			// Children have already been shut down, so the completer runs immediately.
			completer.run();
			return false;
		}

		if (!children.addKey(completer))
			Logger.logLevel("Child already added: " + child, 5, "StdShtdn");

		return hasRunningStatus();
	}

	/**
	 *
	 * To be used as a base for shutdown - timed task
	 *
	 */
	@Override
	protected final boolean applyStatus(int status, Object reason) {
		// Must run on the component's working thread.
		shutdownNow();

		// Declare the shutdown
		if (!StatusMessages.isErrorCode(status)) {
			Logger.logLevel("Not a shutdown status: " + StatusMessages.describe(status), 5, "StdShtdn");
			// Statuses that are not error codes are replaced by 40025.
			status = 40025;
		}

		// It will only accept a shutdown if it hasn't been shutdown
		if (isShutdown())
			return false;

		boolean stdBefore = reason == StatusCodes.NO_ERROR;

		// We can change a default shutdown - not a default to
		reason = adjustReason(status, reason);

		// adjustReason can leave this operation already shut down; then status is not set again,
		// and the call returns early if the children already ran.
		if (isShutdown()) {
			if (children == null)
				return true;
		} else {

			// adjustReason must not move the reason to or from NO_ERROR.
			boolean stdAfter = reason == StatusCodes.NO_ERROR;

			// Only as long as we don't rewrite to terminated
			if (stdAfter != stdBefore)
				Assert.logAssertion(false, "Illegal reason rewrite by " + this);

			// Change the status to the new
			setStatus(status, reason);
		}

		// Prevent until all children are stopped
		preventCount++;

		// Remove reason
		stopReason = null;

		// The preventCount raised above keeps completions from firing while the children shut
		// down. It is lowered after onShutdownEnd, so the completions run only at the
		// runCompletions call below.
		onShutdownStart();

		// Perform shutdown of all children
		runChildShutdowns();

		// Done setting up - now release
		preventCount--;

		onShutdownEnd();

		// This might run everything
		runCompletions();

		return true;
	}

	/** Called when we register the actual reason */
	protected final void onShutdownStart() {
	}

	protected Object adjustReason(int status, Object reason) {
		return reason;
	}

	protected void onShutdownEnd() {
	}

	@Override
	public final boolean isShutdownComplete() {
		// No completions wanted any more
		return completions ==  null;
	}

	/** Execute a given task after the component has destroyed it self
	 *
	 * If the component has already shutdown the task is run immediately
	 *
	 * @param r Task to run after shutdown the component
	 * @return True representing a registration, that is he hadn't shutdown as the registration was done.
	 */
	@Override
	public final boolean addCompletion(Runnable r) {
		if (r == null)
			Assert.checkAssertion(false,"Cannot add an null pointer as runnable");

		// Once completions have run, r runs at once and false is returned. A duplicate r returns
		// the result of addKey.
		if (completions != null)
			return completions.addKey(r);
		else {
			r.run();
			return false;
		}
	}

	@Override
	public final boolean removeCompletion(Runnable r) {
		if (r == null)
			Assert.logAssertion(false,"Asked to unregisterCompleted a null pointer?");

		return completions != null ? completions.removeKey(r) : false;
	}

	protected final void shutdownChild(Operation child){
		scheduleChildShutdown(child, true, 0, true, "\ueecc");
	}

	/** Append a runnable on exit - note that it might be run instantly
	 *
	 * @param task
	 */
	protected final boolean addFinalizer(Runnable task) {
		if (task == null) {
			throw new NullPointerException();
		}

		// A null task throws; finalizers run when the children are shut down, or at once if that
		// already happened.
		if (children != null)
			return children.addKey(task);

		// If it can't be added - we run
		task.run();

		/** Return whether it was successfully added */
		return false;
	}

	/** Creates a runnable that releases the given preventing reason.
	 */
	protected final Runnable createPreventorRunnable(Object preventingReason) {
		return new ObjectTask(this, preventingReason);
	}

	public ShutdownOperation(SyncTSComponent main) {
		super(main);
	}

	/** Takes over the status of an essential operation that failed; one that ended Ok has handed on its work. */
	final boolean shutdownBecause(Operation essential, String context) {
		return !essential.isDone() && takeOverStatus(essential, context);
	}

	protected final boolean attachChild(Operation child) {
		scheduleChildShutdown(child, true, 0, false, "\ueecc");
		return waitForChild(child);
	}

	/**
	 * Only running codes are accepted, and the code changes only while hasRunningStatus() holds.
	 * Returns the previous code, or the unchanged current one.
	 */
	protected final int swapStatus(final int status) {
		if (!StatusMessages.isRunningCode(status)) {
			Logger.logLevel("Not a running status " + StatusMessages.describe(status), 5, "StdShtdn");
			return statusCode;
		}

		if (hasRunningStatus()) {
			int old = statusCode;
			statusCode = status;

			return old;
		}

		return statusCode;
	}

	/** Shuts this down with the status of the given operation once that one has completed */
	protected final void dependOn(Operation essential) {
		essential.runOrDefer(createTaggedShutdownRunnable(essential, "\ueecc"));
	}

	static HashArraySet getChildren(ShutdownOperation operation) {
		return operation.children;
	}

}
