/*
 * When run, follows the retry runner to its owner's connection and starts the prober loop on it.
 */
package prirono;

public class ReleaseTask4 implements Runnable {
	@Override
	public void run() {
		HttpStreamSocket.startProberLoop(HttpWriteChannel.getConnection(RetryRunner.getOwner(this.runner)));
	}

	final RetryRunner runner;
	ReleaseTask4(final RetryRunner runner1) {
		super();
		this.runner = runner1;
	}

}
