/*
 * Runnable that applies the stored status to the child socket, or asks it to shut down when no
 * status was given, then always passes the socket to the handler.
 */
package prirono;

import prirono.syncexec2.Status;

public class CompletionRunner implements Runnable {
	final ChildSocket owner;

	public void run()  {
		if(completion != null)
			ChildSocket.applyStatus(owner, completion);
		else
			owner.requestShutdown();
		listener.handleDatagram(owner);
	}

	CompletionRunner(ChildSocket owner1, Status completion1, FreshDatagramHandler listener1) {
		this.owner = owner1;
		completion = completion1;
		listener = listener1;
	}

	private final Status completion;
	private final FreshDatagramHandler listener;
}
