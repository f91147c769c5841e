/*
 * Adapts an event listener to Readiness: readiness comes from whether the socket listener sees the
 * handler listening, and each event is wrapped with the stored connection before reaching the
 * handler.
 */
package prirono;

public class ListenerAdapter implements Readiness {
	final WrappedSyncChannel connection;
	public boolean isReady2() {
		return SocketListener.isReceiverListening(handler);
	}

	public void onEvent(ConnectionHandler selKey) {
		handler.onEvent(new WrappedSyncChannel(selKey, connection, null));
	}

	ListenerAdapter(WrappedSyncChannel connection0, EventListener handler1) {
		this.connection = connection0;
		this.handler = handler1;
	}

	private final EventListener handler;
}
