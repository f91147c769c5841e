/*
 * Wraps a java.nio SelectionKey, attaching itself to the key and translating between the flag bits
 * 1 accept, 2 connect, 4 read and 8 write and the SelectionKey operations. setTimeout writes
 * interest ops, getStatus reads ready ops, and execute cancels the key.
 */
package prirono;

import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;

/** A wrapper around a SelectionKey.
 */
public final class SelectionKeyHandle extends AbstractTask {
	private final SelectionKey key;

	/**
	 * The bits map one to one; e.g. 12 becomes OP_READ|OP_WRITE, and fromInterestOps turns that
	 * back into 12.
	 */
	static int toInterestOps(int flag) {
		int flags = 0;
		if ((flag & 1) != 0)
			flags = SelectionKey.OP_ACCEPT;
		if ((flag & 4) != 0)
			flags |= SelectionKey.OP_READ;
		if ((flag & 8) != 0)
			flags |= SelectionKey.OP_WRITE;
		if ((flag & 2) != 0)
			flags |= SelectionKey.OP_CONNECT;
		return flags;
	}

	static int fromInterestOps(int flag) {
		int flags = 0;
		if ((flag & SelectionKey.OP_ACCEPT) != 0)
			flags = 1;
		if ((flag & SelectionKey.OP_READ) != 0)
			flags |= 4;
		if ((flag & SelectionKey.OP_WRITE) != 0)
			flags |= 8;
		if ((flag & SelectionKey.OP_CONNECT) != 0)
			flags |= 2;
		return flags;
	}

	/** {@inheritDoc} */
	@Override
	public void setTimeout(int c) {
		// A cancelled key is skipped without an error here, and getStatus reports 0 for one.
		try {
			key.interestOps(toInterestOps(c));
		} catch(NullPointerException e) {
			Logger.logLevel((Object) ("Caught NullPointerException!!! " + e), 15, "NIOSelKey");
		} catch(CancelledKeyException e) {
		}
	}

	public SelectionKeyHandle(Link link, FetchingComponent t, SelectionKey t2)
	{
		super(link, t);
		this.key = t2;

		key.attach(this);
	}

	/** The ready operations of the key, or 0 if the key was cancelled.
	 */
	@Override
	public int getStatus() {
		int t = 0;
		try {
			t = fromInterestOps(key.readyOps());
		} catch(CancelledKeyException e) {
		}
		return t;
	}

	/** {@inheritDoc} */
	@Override
	public void execute() {
		key.cancel();
	}
}
