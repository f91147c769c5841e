/*
 * Task that AbstractSocketHandler.attach gives to a socket. When run, it resolves the socket's
 * state and passes the result to the owner, with the socket's endpoint only if required was set. A
 * socket that is still not ready makes the run do nothing.
 */
package prirono;

public class DeferredAttach implements Runnable {

	private final String name;
	private final ScheduledConnection socket;
	final AbstractSocketHandler owner;

	@Override
	public void run() {
	    try {
			AbstractSocketHandler.handleStatic(owner, AbstractSocketHandler.resolveStatic(this.socket, this.name),( this.required ? this.socket.getEndpoint():null));
		} catch (final NotReadyException ignored) {
		}
	}

	private final boolean required;

	DeferredAttach(final AbstractSocketHandler target,
	        final ScheduledConnection newSocket, final String shutdownInstant, final boolean required1) {
	    this.owner = target;
	    this.socket = newSocket;
	    this.name = shutdownInstant;
		this.required = required1;
	}
}
