package prirono.stream;

import prirono.client.Problem2;

/**
 * Lets the platform packages reach the package-private parts of the stream API.
 */
public final class OsaBridge {
	/**
	 * Runs the task on the system's component, after the tasks already posted there.
	 */
	public static void post(PrironoSystem system, Runnable task) {
		if (task != null)
			system.core.component.scheduleMT(task);
	}

	/**
	 * Wraps a problem without a translated description.
	 */
	public static Problem wrapProblem(Problem2 problem) {
		return new Problem(problem, null);
	}
}
