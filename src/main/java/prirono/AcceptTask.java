/*
 * When run, marks the listener's server socket with ready ops 1, registers this task as its accept
 * task, and starts an AcceptTask2 thread for the channel, named after that socket.
 */
package prirono;

public class AcceptTask implements Runnable {
	@Override
	public void run() {
		this.owner.serverSocket.setReadyOps(1);
		this.owner.serverSocket.setAcceptTask(this);
		new AcceptTask2(this.channel, this.owner.serverSocket, this, this.threadName).start();
	}

	final ListenerTask owner;

	private final ReceiverTransport channel;

	final String threadName;
	AcceptTask(final ListenerTask owner, final ReceiverTransport channel) {
		super();
		this.owner = owner;
		this.channel = channel;
		// The thread name is fixed here, at construction, from the server socket's name.
		this.threadName = "Accept " + owner.serverSocket.getName();
	}

}
