/*
 * Forwards every socket accepted on a listener to the receiver transport, wrapped as an accepted
 * connection with this route and the socket context's options; active while the receiver runs.
 */
package prirono;

public
class AcceptForwarder implements AcceptCallback {
	final TcpEndpoint route;
	private final ReceiverTransport receiver;
	
	AcceptForwarder(TcpEndpoint route, ReceiverTransport receiver) {
		this.route = route;
		this.receiver = receiver;
	}
	
	@Override public
	void onAccept(IncomingSocket socket) {
		receiver.handle(null, AcceptedConnection.create(socket, route,
				socket.getContext().getOptions()));
	}
	
	@Override public
	boolean isActive() {
		return receiver.isRunning();
	}
}
