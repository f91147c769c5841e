/*
 * Deferred call: when run, it passes the stored player id, name and version to addPlayer on the
 * system's core.
 */
package prirono.stream;

public class AddPlayerInfoTask implements Runnable {
	final PrironoSystem system;
	private final String id;
	private final String name;
	private final String version;
	public void run() {
		system.core.addPlayer(id, name, version);
	}
	AddPlayerInfoTask(PrironoSystem system, String id, String name, String version) {
		this.system = system;
		this.id=id;
		this.name=name;
		this.version=version;
	}
}
