package prirono;

/**
 * Hands the reply to an authenticated header, once read, to the proxy test.
 */
public class HeaderReadListener implements Runnable {

	final AuthHeaderReceiver owner;

	private final prirono.syncexec2.SyncConnector replySource;

	HeaderReadListener(AuthHeaderReceiver parent, prirono.syncexec2.SyncConnector connector) {
		this.owner = parent;
		this.replySource = connector;
	}

	@Override
	public void run() {
		HttpProxyTest.handleReplyOf(AuthHeaderReceiver.getOwner(this.owner), this.replySource.getResult());
	}
}
