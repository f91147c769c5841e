package prirono.syncexec2;

/** Starts the next step of the owning operation
 * 
 */
public class DeferredStartTask implements Runnable {
	
	final TimeoutOperation owner;
	
	DeferredStartTask(TimeoutOperation owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Runs the owner's next start step when this task executes.
		TimeoutOperation.processNextOf(owner);
	}

}
