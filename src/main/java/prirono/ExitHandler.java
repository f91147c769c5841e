/*
 * Flushes the log, then ends the process with exit status 0.
 */
package prirono;

public class ExitHandler implements ThrowingRunnable {
	@Override
	public void runThrowing() {
		Logger.flush();
		SystemClock4.exit(0);
	}

	ExitHandler() {}
}
