/*
 * Runs once the header reader of an Http11ReadChannel stops, and picks how the body is read. A
 * failed header is passed back to the channel's event handling. An empty or chunked body is
 * accepted on the request with a 30000 restart, and any other body gets a dedicated reader sized
 * by the header's content length. Only the empty-body case also starts the socket's sender loop.
 */
package prirono;

import prirono.syncexec2.Listener;

/** Continues after the entity header of an HTTP message has been read.
 */
public class EntityBodyTask implements Runnable {
	final Http11ReadChannel owner;

	/** {@inheritDoc} */
	@Override
	public void run() {
		if (!Http11ReadChannel.getHeaderReader(owner).isDone()) {
			Logger.logLevel((Object) ("Reading entity header failed with status "
				+ Http11ReadChannel.getHeaderReader(owner).getStatusName()), 10, "httpstream");
			Http11ReadChannel.handleEvent(owner, Http11ReadChannel.getHeaderReader(owner));
		} else if (Http11ReadChannel.getHeaderReader(owner).isEmptyBody()) {
			Http11ReadChannel.getRequest(owner).scheduleRestart(30000);
			Http11ReadChannel.getRequest(owner).acceptBody();
			HttpStreamSocket.startSenderLoop(Http11ReadChannel.getSocket(owner));
		} else if (Http11ReadChannel.getHeaderReader(owner).isChunked()) {
			Http11ReadChannel.getRequest(owner).scheduleRestart(30000);
			Http11ReadChannel.getRequest(owner).acceptBody();
		} else {
			// Read the entity with a dedicated reader.
			Http11ReadChannel.setPendingReader(owner, new HttpStreamReader2(owner.component,
					Http11ReadChannel.getRequest(owner),
					Http11ReadChannel.getHeaderReader(owner).getContentLength()));
			// The finish task is attached and the reader adopted by the channel before start is
			// called.
			Http11ReadChannel.getPendingReader(owner).addCompletion(Http11ReadChannel.getFinishTask(owner));
			Http11ReadChannel.adopt(owner,
				(Listener)Http11ReadChannel.getPendingReader(owner));
			Http11ReadChannel.getPendingReader(owner).start();
			// The read handler is installed only when the socket has a response handler.
			if (Http11ReadChannel.getSocket(owner).readHandler != null)
				Http11ReadChannel.getPendingReader(owner).installReadHandler(
					Http11ReadChannel.getSocket(owner).readHandler);
		}
	}

	EntityBodyTask(Http11ReadChannel owner) {
		this.owner = owner;
	}
}
