/*
 * Runnable that finishes a fetch only if its task is still the factory's pending callback, checked
 * and made active under the factory lock; finishFetch runs outside that lock.
 */
package prirono;

public class TaskCompletionRunner implements Runnable {
	final SelectorThread owner;

	public void run()  {
		synchronized(SelectorThread.getFactory(owner).lock) {
			if(TcpSelector.getPendingCallback(SelectorThread.getFactory(owner)) != task) {
				return;
			}
			TcpSelector.setActiveCallback(SelectorThread.getFactory(owner), task);
		}
		task.finishFetch();
	}

	TaskCompletionRunner(SelectorThread owner1, FetchingComponent task1) {
		this.owner = owner1;
		task = task1;
	}

	private final FetchingComponent task;
}
