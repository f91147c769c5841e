/*
 * Asks for a proxy update on its owner, but only if removeRecheckTask succeeds for the owner's
 * success action.
 */
package prirono;

public class ProxyRecheckTask implements Runnable {
	final ProxyExaminer3 owner;
	@Override
	public void run() {
		if (ProxyExaminer3.removeRecheckTask(owner, ProxyExaminer3.getSuccessAction(owner))) {
			Logger.logLevel("Requests a proxy examination due to network change.",15,"pxy.back");
			ProxyExaminer3.runUpdateProxy(owner);
		}
	}
	
	ProxyRecheckTask(ProxyExaminer3 owner) {
		this.owner = owner;
	}
	
}
