/*
 * Replaces the core's problem listener with the given one when the task runs; null is stored as
 * is.
 */
package prirono.stream;

import prirono.osa2.listeners.ProblemListener;

public class SetProblemListenerTask implements Runnable {
	final PrironoSystem system;
	private final ProblemListener listener;
	public void run() {
		system.core.problemListener = listener;
	}
	SetProblemListenerTask(PrironoSystem system, ProblemListener listener) {
		this.system = system;
		this.listener=listener;
	}
}
