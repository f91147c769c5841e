/*
 * Runnable that hands its operation and runnable to the owner's startSimple, so that call waits
 * until this runnable itself is run.
 */
package prirono.syncexec2;

public class DeferredExecution implements Runnable {
	final RunnableComponent owner;
	private final Launchable operation;
	private final Runnable runnable;

	 public void run() {
		owner.startSimple(operation, runnable);
	}
		
	DeferredExecution(RunnableComponent owner, Launchable operation, Runnable runnable) {
		this.owner = owner;
		this.operation = operation;
		this.runnable = runnable;
	}
}
