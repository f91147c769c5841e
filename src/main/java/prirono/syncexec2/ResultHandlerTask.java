package prirono.syncexec2;

/** Handles the result of a listener on the owning operation
 * 
 */
public class ResultHandlerTask implements Runnable {
	
	final TimeoutOperation owner;
	private final Listener source;
	private final Object result;
	
	ResultHandlerTask(TimeoutOperation owner, Listener source, Object result) {
		this.owner = owner;
		this.source = source;
		this.result = result;
	}

	@Override
	public void run() {
		// Only do the next while we are up and running
		if (!owner.isShutdown()) {
			// A done source is released from the children, its listener and result are stored, and the owner
			// finishes with 40001.
			if (source.isDone()) {
				TimeoutOperation.removeChildOf(owner, (Operation) source);
				
				TimeoutOperation.setCurrentMessage(owner, source);
				
				TimeoutOperation.setCurrentValue(owner, result);
				
				TimeoutOperation.shutdownWithCodeOf(owner, 40001);
			} else {
				TimeoutOperation.setTimeoutCode(owner, source.getStatusCode());
				
				// A failed source has its status recorded. The next step starts only if that
				// source heads the queue, and the source is removed wherever it sits.
				if (TimeoutOperation.pendingQueueOf(owner).getFirstKey() == source)
					TimeoutOperation.processNextOf(owner);
				
				// Unhook the Listener object while we are still running
				TimeoutOperation.pendingQueueOf(owner).remove(source);
			}
		}
	}

}
