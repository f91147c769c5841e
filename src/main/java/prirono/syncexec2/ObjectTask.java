/*
 * Runnable that calls allowShutdown on its owner with the preventor it was built with.
 */
package prirono.syncexec2;

public class ObjectTask implements Runnable {
	final ShutdownOperation owner; 
	private final Object preventor;

	public void run() {
		owner.allowShutdown(preventor);
	}
	ObjectTask(ShutdownOperation owner,  Object preventor) {
		this.owner = owner;
		this.preventor = preventor;
	}
}
