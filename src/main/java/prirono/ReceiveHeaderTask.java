package prirono;

import prirono.syncexec2.SyncConnector;

/** Waits for a response header from the tested target.
 */
public class ReceiveHeaderTask implements Runnable {
	final HttpProxyTest owner;

	/** {@inheritDoc} */
	@Override
	public void run() {
		if (HttpProxyTest.isLogging(owner))
			HttpProxyTest.debugLog(owner, "receiveHeader waits for response from "
				+ HttpProxyTest.getTargetAddr(owner));
		// The third connector flag is set only when the test is not a connect test.
		SyncConnector att = new SyncConnector(HttpProxyTest.getSession(owner),
			                                     false, !HttpProxyTest.isConnectTest(owner), false);
		// The dispatcher gets both this task and the connector.
		HttpProxyTest.runTaskThen(owner, att, new CallbackDispatcher(this, att));
	}

	/** Constructor.
	 * @param owner the HTTP proxy test.
	 */
	ReceiveHeaderTask(HttpProxyTest owner) {
		this.owner = owner;
	}

	static HttpProxyTest getOwner(ReceiveHeaderTask task) {
		return task.owner;
	}
}
