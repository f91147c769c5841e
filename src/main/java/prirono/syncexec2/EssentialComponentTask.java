package prirono.syncexec2;

/** Task that runs the preparation of its owner */
public class EssentialComponentTask implements Runnable {
	
	final LifecycleComponent owner;
	
	EssentialComponentTask(LifecycleComponent owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Runs the owner's onPrepare whenever this task is executed.
		owner.onPrepare();
	}

}
