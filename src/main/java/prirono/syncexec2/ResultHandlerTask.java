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
			// A done source is attached, its listener and result are stored, and the owner
			// finishes with 40001.
			if (source.isDone()) {
				TimeoutOperation.attachOperation(owner, (Operation) source);
				
				TimeoutOperation.setListener(owner, source);
				
				TimeoutOperation.setResult(owner, result);
				
				TimeoutOperation.finish(owner, 40001);
			} else {
				TimeoutOperation.recordStatus(owner, source.getStatusCode());
				
				// A failed source has its status recorded. The next step starts only if that
				// source heads the queue, and the source is removed wherever it sits.
				if (TimeoutOperation.getQueue(owner).peek() == source)
					TimeoutOperation.startNext(owner);
				
				// Unhook the Listener object while we are still running
				TimeoutOperation.getQueue(owner).remove(source);
			}
		}
	}

}
