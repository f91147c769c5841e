package prirono.syncexec2;

public class SocketConnectTask implements Runnable {
	
	final OperationReadHttpHeaders owner;
	
	SocketConnectTask(OperationReadHttpHeaders owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// Nothing to do once the end of the stream has been reached
		if (OperationReadHttpHeaders.hasEof(owner))
			return;
		// Queues an open task for the owner's source on the component; it does nothing once the
		// owner has seen end of stream.
		owner.component.enqueueReady(OperationReadHttpHeaders.createOpenTask(owner, OperationReadHttpHeaders.getSource(owner), "socket"));
	}

}
