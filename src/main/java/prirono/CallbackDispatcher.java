/*
 * Runnable that, when run, passes the owner task's owner and the connector's current result to
 * HttpProxyTest.examineReply for inspection.
 */
package prirono;

public class CallbackDispatcher implements Runnable {

	final ReceiveHeaderTask owner;

	private final prirono.syncexec2.SyncConnector callbackSource;

	CallbackDispatcher(ReceiveHeaderTask parent, prirono.syncexec2.SyncConnector connector) {
		this.owner = parent;
		this.callbackSource=connector;
	}

	@Override
	public void run() {
		HttpProxyTest.examineReply(ReceiveHeaderTask.getOwner(this.owner),
				this.callbackSource.getResult());
	}
}
