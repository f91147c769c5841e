package prirono;

import prirono.syncexec2.Listener;

public
class ThreadStarter implements Runnable {
	
	@Override public
	void run() {
		// The request task starts first. The reader gets the close task as its completion and is
		// set as the sink before it is started.
		Http11ReadChannel.getRequest(owner).start();

		Http11ReadChannel.setReader(owner, HttpStreamSocket
				.getBuffer(
						Http11ReadChannel.getSocket(owner)).startReader(
				Http11ReadChannel.getRequest(owner), Http11ReadChannel
						.getRequest(owner).toString()));
		Http11ReadChannel.getReader(owner).addCompletion(
				Http11ReadChannel.getRequestEnded(owner));
		Http11ReadChannel.adopt(owner, (Listener) Http11ReadChannel
				.getReader(owner));
		Http11ReadChannel.getReader(owner).start();
	}
	
	ThreadStarter(Http11ReadChannel http11ReadChannel) {
		owner = http11ReadChannel;
	}
	
	final Http11ReadChannel owner;
}
