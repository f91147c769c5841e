package prirono.syncexec2;

import prirono.OctoThread2;

/**
 * 
 * 
 * A blocking operation whose work is done on its own thread
 * 
 */
public abstract class BlockingOperation extends TimedOperation {

	/** Thread to use for the blocking work */
	private OctoThread2 worker;

	private String name;

	/** This method should be implemented with blocking functionality.
	 * 
	 * @return
	 */
	protected abstract Status resolveHosts();

	/**
	 * The status returned by the blocking work becomes this operation's shutdown status.
	 */
	static boolean registerBlocking(BlockingOperation host, Status result) {
		return host.shutdownWith(result);
	}

	public BlockingOperation(SyncTSComponent sync, String name) {
		super(sync);
		this.name = name;
	}

	/**
	 * Using this as the preventor key holds completions back while the worker runs. No worker
	 * starts if addPreventor refuses because shutdown is complete.
	 */
	@Override
	protected final void onStart() {
		// Prevent the system from closure
		if (addPreventor(this)) {
			worker = new SyncTaskRunner(this, name);
			worker.start();
		}
	}

	@Override
	public final String toString() {
		return "OpBlocking:" + name;
	}

	static void setWorker(BlockingOperation object, OctoThread2 worker) {
		object.worker = worker;
	}

	/**
	 * The runner must be the same key that onStart registered, namely this operation.
	 */
	static void releasePreventor(BlockingOperation object, Object runner) {
		object.allowShutdown(runner);
	}
}
