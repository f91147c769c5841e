package prirono;

import prirono.syncexec2.Listener;

public
class ThreadStarter implements Runnable {
	
	@Override public
	void run() {
		// The request task starts first. The reader gets the close task as its completion and is
		// set as the sink before it is started.
		Http11ReadChannel.getRequestTask(owner).startTask();

		Http11ReadChannel.setReadTask(owner, HttpStreamSocket
				.getBuffer(
						Http11ReadChannel.getOwner(owner)).startReader(
				Http11ReadChannel.getRequestTask(owner), Http11ReadChannel
						.getRequestTask(owner).describe()));
		Http11ReadChannel.getReadTask(owner).addCompletion(
				Http11ReadChannel.getCloseTask(owner));
		Http11ReadChannel.setSink(owner, (Listener) Http11ReadChannel
				.getReadTask(owner));
		Http11ReadChannel.getReadTask(owner).start();
	}
	
	ThreadStarter(Http11ReadChannel http11ReadChannel) {
		owner = http11ReadChannel;
	}
	
	final Http11ReadChannel owner;
}
