/*
 * Logs, through HandshakeSocket.logDebugFor, the owner socket's address and parent together with
 * the name of its final status.
 */
package prirono;

public class FinishedReporter implements Runnable {
	final HandshakeSocket owner;
	@Override
	public void run() {
		HandshakeSocket.logDebugFor(owner, HandshakeSocket.getAddress(owner) + " (" + HandshakeSocket.getParentOf(owner) + ") finished with status " + owner.getStatusName());			
	}

	FinishedReporter(HandshakeSocket httpConnection) {
		this.owner = httpConnection;
	}
	
}
