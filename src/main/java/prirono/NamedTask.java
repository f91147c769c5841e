/*
 * Runnable that, when run, unregisters the stored name from the HttpDispatcher given at
 * construction.
 */
package prirono;

public class NamedTask implements Runnable {
	@Override
	public void run() {
		this.handler.unregister(this.name);
	}

	private final HttpDispatcher handler;

	private final String name;
	NamedTask(HttpDispatcher handler, String name) {
		super();
		this.handler = handler;
		this.name = name;
	}

}
