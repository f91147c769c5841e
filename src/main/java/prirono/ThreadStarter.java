/*
 * Starts the channel's request, then builds a header reader over the socket's header for that
 * request, stores it on the channel, registers the request-ended completion, adopts it as a
 * listener and starts it; later steps read the reader back from the channel, so it must be stored
 * first.
 */
package prirono;

import prirono.syncexec2.Listener;

public
class ThreadStarter implements Runnable {
	
	@Override public
	void run() {
		Http11ReadChannel.getRequest(owner).start();

		// -1: the header's length is not checked against an expected one.
		Http11ReadChannel.setHeaderReader(owner, new HttpStreamReader(HttpStreamSocket
				.headerOf(
						Http11ReadChannel.getSocket(owner)),
				Http11ReadChannel.getRequest(owner), -1));
		Http11ReadChannel.getHeaderReader(owner).addCompletion(
				Http11ReadChannel.getRequestEnded(owner));
		Http11ReadChannel.adopt(owner, (Listener) Http11ReadChannel
				.getHeaderReader(owner));
		Http11ReadChannel.getHeaderReader(owner).start();
	}
	
	ThreadStarter(Http11ReadChannel http11ReadChannel) {
		owner = http11ReadChannel;
	}
	
	final Http11ReadChannel owner;
}
