/*
 * Ties a Listener to a MappedComponent. Construction stores this registration in the owner's task
 * map under the listener and posts it to the listener, and running it removes that map entry
 * again. While the listener runs, detach withdraws the posting and any read or write handler set
 * in the fields; those casts need the listener to be a ConnectionEndpoint or PeerSocket.
 */
package prirono.syncexec2;

import prirono.Callback2;
import prirono.ConnectionEndpoint;
import prirono.PeerSocket;
import prirono.Stoppable;

public final class OperationRegistration implements Runnable {

	final MappedComponent owner;
	final Listener 			target;
	Stoppable 		readListener;
	Callback2 				writeHandler;

	void detach() {
		if (target.isRunning()) {
			if (readListener != null) {
				((ConnectionEndpoint) target).removeReadHandler(readListener);
			}
			if (writeHandler != null) {
				((PeerSocket) target).removeWriteHandler(writeHandler);
			}
			target.removeRunnable(this);
		}
	}

	public void run() {
		if (MappedComponent.taskMapOf(owner) != null) {
			MappedComponent.taskMapOf(owner).remove(target);
		}
	}

	OperationRegistration(final MappedComponent owner, final Listener key) {
		super();
		this.owner = owner;
		this.target = key;
		MappedComponent.taskMapOf(owner).put(key, this);
		target.post(this);
	}
}
