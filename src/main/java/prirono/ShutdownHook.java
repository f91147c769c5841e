/*
 * Logs the proxy finder's status name under a fixed tag when run.
 */
package prirono;

public
class ShutdownHook implements Runnable {
	final ProxyFinder owner;
	
	@Override public
	void run() {
		Logger.logLevel("Shutdown with status "
				+ owner.getStatusName(), 15, "pe.LkpPrx");
	}
	
	ShutdownHook(ProxyFinder l) {
		owner = l;
	}
}
