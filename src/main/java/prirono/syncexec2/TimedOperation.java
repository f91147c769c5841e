package prirono.syncexec2;

import prirono.Logger;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;

/** A component with functionality for timed work
 *
 */
public abstract class TimedOperation extends ShutdownOperation implements StartableOperation {

	private Runnable completionRunnable;
	/**
	 * Tracks the tasks this operation scheduled, so adjustReason can pass them to the component
	 * during shutdown.
	 */
	private final HashObjectSet pendingRunnables = new HashObjectSet(7);

	protected final void scheduleTaskAt(long time, Runnable runme) {
		if (this.isShutdown()) 
			return;
		pendingRunnables.add(runme);
		component.scheduleAfterSlices(time, 0, runme);
	}
	
	public TimedOperation(SyncTSComponent component){
		super(component);
		// Starts in status 10003, which hasStarted and start treat as not started.
		swapStatus(10003);
	}

	/**
	 * Every tracked task is passed to unschedule when shutting down; the set itself is not cleared.
	 */
	@Override
	protected final Object adjustReason(int status, Object reason){
		// Remove tasks - you don't have to clean up
		for (IIterator it = pendingRunnables.mapIterator(); it.hasNext2();)
			component.unschedule((Runnable)it.next());

		return super.adjustReason(status, reason);
	}
	
	/** Called when we start the operation
	 * 
	 */
	protected void onStart() {
	}
	
	@Override
	final public void start() {
		// Nothing starts after shutdown. swapStatus returns the old code, so a second start sees
		// 10000, logs and skips onStart.
		if (this.isShutdown())
			return;

		// Already started
		if (hasRunningStatus() && swapStatus(10000) != 10003) {
			Logger.logLevel("Operation started twice", 5, "EvtOperation");
			return;
		}
		
		onStart();
	}

	/** If task is already removed, it returns false
	 * 
	 * @param nativi
	 * @return a boolean describing whether it was already gone or not
	 */
	final protected boolean removeTask(Runnable nativi) {
		return component.isScheduled(nativi);
	}

	/** Cancel a planned task
	 * 
	 * @param nativi
	 * @return
	 */
	final protected boolean cancelTask(Runnable nativi) {
		// Stops tracking the task before the component unschedules it.
		pendingRunnables.remove(nativi);

		return component.unschedule(nativi);
	}

	// We can schedule operations for the component
	// we don't need any lock, though
	protected final void scheduleTimeoutTask(long time, Runnable runme) {
		if (this.isShutdown()) 
			return;
		pendingRunnables.add(runme);
		component.scheduleAfterDelay(time, runme);
	}

	public final void scheduleWithCompletion(int delay) {
		if (this.isShutdown()) 
			return;
		
		// Only one completion runnable is created
		if (completionRunnable == null) {
			// One completion runnable is shared, so repeated calls reschedule the same object.
			completionRunnable = createPreventorRunnable(StatusCodes.TIMEOUT);
			pendingRunnables.add(completionRunnable);
		}
		
		component.scheduleAfterDelay(delay, completionRunnable);
	}

	/** Like for instance a timeout for creating a connection to the other side
	 *  
	 * @param time Number of millis to wait before exceuting role
	 * @param code
	 * @param runme
	 */
	protected final void scheduleTaskWithCode(long time, int code, Runnable runme) {
		if (this.isShutdown()) 
			return;
		pendingRunnables.add(runme);
		component.scheduleAfterSlices(time, code, runme);
	}
	
	/** Directly execute code on the component
	 */
	protected final void runImmediately(Runnable toRun) {
		component.enqueueReady(toRun);
	}

	final public boolean hasStarted() {
		return statusCode != 10003;	}	
}
