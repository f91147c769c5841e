package prirono.syncexec2;

public class SocketConnectTask implements Runnable {
	
	final OperationReadHttpHeaders owner;
	
	SocketConnectTask(OperationReadHttpHeaders owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Nothing to do once the end of the stream has been reached
		if (OperationReadHttpHeaders.eofReachedOf(owner))
			return;
		// Queues a task taking over the status of the owner's source; it does nothing once the
		// owner has seen end of stream.
		owner.component.enqueueReady(OperationReadHttpHeaders.takeOverTaskOf(owner, OperationReadHttpHeaders.sourceOf(owner), "socket"));
	}

}
