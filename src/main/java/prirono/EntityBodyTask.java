package prirono;

import prirono.syncexec2.Listener;

/** Continues after the entity header of an HTTP message has been read.
 */
public class EntityBodyTask implements Runnable {
	final Http11ReadChannel owner;

	/** {@inheritDoc} */
	@Override
	public void run() {
		// On failure, the read task is handed back to the channel's event handler.
		if (!Http11ReadChannel.getReadTask(owner).isSuccess()) {
			Logger.logLevel((Object) ("Reading entity header failed with status "
				+ Http11ReadChannel.getReadTask(owner).getStatusName()), 10, "httpstream");
			Http11ReadChannel.handleEvent(owner, Http11ReadChannel.getReadTask(owner));
		} else if (Http11ReadChannel.getReadTask(owner).hasBody()) {
			Http11ReadChannel.getRequestTask(owner).addChild(Http11ReadChannel.getTimeoutTask(owner));
			Http11ReadChannel.getRequestTask(owner).finish();
			HttpStreamSocket.startSenderLoop(Http11ReadChannel.getOwner(owner));
		} else if (Http11ReadChannel.getReadTask(owner).isChunked()) {
			Http11ReadChannel.getRequestTask(owner).addChild(Http11ReadChannel.getTimeoutTask(owner));
			Http11ReadChannel.getRequestTask(owner).finish();
		} else {
			// Read the entity with a dedicated reader.
			Http11ReadChannel.setSink(owner, new HttpStreamReader2(owner.downstream,
					Http11ReadChannel.getRequestTask(owner),
					Http11ReadChannel.getReadTask(owner).getLength()));
			// The reader's listener is set before it is registered and started.
			Http11ReadChannel.getSink(owner).setReadListener(Http11ReadChannel.getFinishTask(owner));
			Http11ReadChannel.handleMessage(owner,
				(Listener)Http11ReadChannel.getSink(owner));
			Http11ReadChannel.getSink(owner).start();
			// The write listener is set only when the socket has a response handler.
			if (Http11ReadChannel.getOwner(owner).responseHandler != null)
				Http11ReadChannel.getSink(owner).setWriteListener(
					Http11ReadChannel.getOwner(owner).responseHandler);
		}
	}

	EntityBodyTask(Http11ReadChannel owner) {
		this.owner = owner;
	}
}
