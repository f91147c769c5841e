package prirono.stream;

public class OpenSystemTask implements Runnable {
	final PrironoSystem system;
	public void run() {
		// Launches and connects the client unless that is already under way.
		system.core.restart();
	}
	OpenSystemTask(PrironoSystem system) {
		this.system = system;
	}
}
