package prirono;

import prirono.util.OctoBuffer;

public class StatusResponder implements Runnable {
	final HttpWriteChannel2 owner;

	@Override
	public void run() {
		// Clears the waiting flag, then sends a 200 carrying the stream's nonce.
		HttpWriteChannel2.setWaiting(owner, false);
		// The nonce is sent as its 4 bytes.
		OctoBuffer nonce = new OctoBuffer();
		nonce.writeInt(HttpStream.nonceOf(HttpWriteChannel2.ownerOf(owner)));
		HttpResponseHeader header = HttpWriteChannel2.responseFor(owner, 200, nonce);
		HttpWriteChannel2.responseOf(owner).sendResponse(header );
	}

	StatusResponder(HttpWriteChannel2 httpWriteChannel) {
		this.owner = httpWriteChannel;
	}
	
}
