/*
 * While the owner still runs, picks onSuccess or onFailure by whether the operation is done. Once
 * the owner is shut down neither callback runs, and only a done operation that is a ResultHandler
 * gets onResult with the owner's worker.
 */
package prirono.syncexec2;

public class ConditionalRunnable2 implements Runnable {
	final RunnableComponent owner;
	private final Operation operation;
	private final Runnable onSuccess;
	private final Runnable onFailure;

	ConditionalRunnable2(final RunnableComponent owner, final Operation operation, final Runnable onSuccess, final Runnable onFailure) {
		this.owner = owner;
		this.operation = operation;
		this.onSuccess = onSuccess;
		this.onFailure = onFailure;
	}

	@Override
	 public void run() {
		if (owner.isShutdown()) {
			if (operation.isDone() && operation instanceof ResultHandler) {
				((ResultHandler) operation).onResult(RunnableComponent.getWorker(owner));
			}
		} else {
			if (operation.isDone()) {
				onSuccess.run();
			} else {
				onFailure.run();
			}
		}
	}
}
