package prirono.syncexec2;

import prirono.Logger;

/** Common behavior for operations working on component directly
 * 
 */
abstract public class OperationBase extends StatusComponent implements Operation {

	final public SyncTSComponent component;

	/** @return The component this operation works on
	 */
	@Override
	final public SyncTSComponent getComponent(){
		return component;
	}

    /** Register a function to be run once the given component has gotten into a shutdown state.
     *
     * If it cannot be registered it is run immediately.
     *
     * @param runMe Functionality we want to run
     */
    final public void runOnShutdown(SyncTSComponent target, Action runMe) {
    	// If the target refuses registration, runMe runs at once on the calling thread instead of
    	// being added as a completion.
    	ContinuationTask task = new ContinuationTask(this, runMe);
    	boolean enqueued = target.scheduleMT(task);
    	if (!enqueued)
    		runMe.run();
    }

	/** Checks that we are on the working thread of the component.
	 */
	final public void shutdownNow() {
		// Only checks the thread: off the component's working thread, it reports the wrong thread
		// and then calls checkWorkingThread.
		if (!component.isOnWorkingThread()) {
			reportWrongThread(toString());
			component.checkWorkingThread(this);
		}
	}
	
	protected final Runnable createShutdownRunnable(ShutdownState state) {
		// Passing a null logTag makes this shutdown silent.
		return createLoggedShutdownRunnable(state, "\ueecc", null);
	}

	protected Runnable createStatusRunnable(int shutdownCode) {
		// The reason is looked up from the code rather than supplied by the caller.
		return createReasonRunnable(shutdownCode, lookupReason(shutdownCode));
	}

	protected Runnable createRunnableFor(Status toApply) {
		return createReasonRunnable(toApply.getCode(), toApply.getDetail()); 
	}

	/** 
	 * @param state Object whose status we shut down with
	 * @param logTag Logger tag used to log the shutdown, or null for no logging
	 * 
	 */
	protected final Runnable createLoggedShutdownRunnable(ShutdownState state, String status, String logTag) {
		return new ShutdownWithStatusOf(this, logTag, state, status);
	}

	/** Creates a shutdown with the status of the given state, without logging
	 * 
	 * @param state Object whose status we shut down with
	 */
	protected final Runnable createTaggedShutdownRunnable(ShutdownState state, String status) {
		return createLoggedShutdownRunnable(state, status, null);
	}

	public OperationBase(SyncTSComponent component) {
		this.component = component;
	}

	/**
	 * Calls applyStatus with the fixed code and reason each time the runnable runs.
	 */
	protected final Runnable createReasonRunnable(int shutdownCode,
			Object shutdownReason) {
		return new ShutdownWithReason(this, shutdownCode, shutdownReason);
	}

	private static void reportWrongThread(String who) {
		Logger.logLevel("Not on the working thread of its component: " + who, 5, "SyncOp");
	}

	public abstract boolean addCompletion(Runnable r);

	public abstract boolean removeCompletion(Runnable r);

	public abstract boolean isShutdownComplete();

	@Override
	public final boolean isIdle() {
		return isShutdownComplete();
	}

	@Override
	public final boolean runOrDefer(Runnable task) {
		return addCompletion(task);
	}

	@Override
	public final boolean withdrawTask(Runnable task) {
		return removeCompletion(task);
	}


}
