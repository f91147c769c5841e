package prirono;

public class StatusResponder implements Runnable {
	final HttpWriteChannel2 owner;

	@Override
	public void run() {
		// Clears the waiting flag, then sends a 200 carrying the stream address's nonce.
		HttpWriteChannel2.setWaiting(owner, false);
		HttpResponseHeader header = HttpWriteChannel2.responseFor(owner, 200, HttpStream.addressOf(HttpWriteChannel2.ownerOf(owner)).getNonce());
		HttpWriteChannel2.responseOf(owner).sendResponse(header );
	}

	StatusResponder(HttpWriteChannel2 httpWriteChannel) {
		this.owner = httpWriteChannel;
	}
	
}
