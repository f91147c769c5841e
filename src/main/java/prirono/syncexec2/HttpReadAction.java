package prirono.syncexec2;

import prirono.Logger;
import prirono.Stoppable;
import prirono.util.ChainedException;

/** Reads and parses the available http data of a connector
 *
 */
public class HttpReadAction implements Stoppable {

	final SyncConnector connector;

	HttpReadAction(SyncConnector connector){
		this.connector = connector;
	}

	/**
	 * When the connector closes on done, the header is read one byte per step, so pending never
	 * holds more than one byte while the header is incomplete.
	 */
	@Override
	public void stop() {
		

		// We want to do all the work in the requests now
		if (SyncConnector.isClosingOnDone(connector)) {
			// Parse the header one byte at a time
			while (!SyncConnector.getConfig(connector).hasParser()) {

				// Check if we can read more into our pending
				int pendingRead = SyncConnector.getSource(connector).readUpTo(SyncConnector.getPending(connector), 1);

				// We read a terminating entry
				if (pendingRead == -1) {
					// End of stream before the header completed.
					SyncConnector.complete(connector, 40103);
					return;
				}

				// Nothing more to parse right now
				if (SyncConnector.getPending(connector).isEmpty()) return;

				// Report the byte that was read
				if (SyncConnector.getListener(connector) != null) SyncConnector.getListener(connector).accept(1);
				
				// Process again - do all the loops desired from the stack
				try {
					SyncConnector.getConfig(connector).feedByte(SyncConnector.getPending(connector).readByte());
				} catch (ChainedException e) {
					Logger.logFull(e, "Parsing http failed", 20, "OpReadHttp");
					SyncConnector.complete(connector, 40104);
					return;
				}
			}
		}

		// getContentLength() of 0 completes at once, and -1 means the length is unknown. Each read is
		// capped at 32768: with 100000 left it reads 32768, with 500 left it reads 500.
		final long toRead = SyncConnector.getConfig(connector).getContentLength();
		if (toRead == 0) {
			SyncConnector.complete(connector, 40001);
			return;
		}


		// If we want a definite byte count bound this on that
		int pendingRead = SyncConnector.getSource(connector).readUpTo(SyncConnector.getPending(connector), toRead == -1 ? 32768 : (int)Math.min(toRead, 32768));

		if (pendingRead == -1) {
			// End of stream counts as normal completion only when the header is done and the
			// length is unknown.
			if (SyncConnector.getConfig(connector).hasParser() && toRead == -1)
				SyncConnector.complete(connector, 40001);
			else
				// No more data forever please
				SyncConnector.complete(connector, 40103);
			return;
		}

		// Report the bytes that were read
		if (SyncConnector.getListener(connector) != null) SyncConnector.getListener(connector).accept(pendingRead);
					
		// Add more stuff to the map
		try {
			// After parsing, the operation completes as soon as the declared length has been fully
			// consumed.
			SyncConnector.getConfig(connector).feed(SyncConnector.getPending(connector));
		} catch (ChainedException e) {
			Logger.logFull(e, "Parsing http failed", 20, "OpReadHttp");
			SyncConnector.complete(connector, 40104);
			return;
		}

		// Look at how many bytes permits more
		if (SyncConnector.getConfig(connector).getContentLength() == 0) SyncConnector.complete(connector, 40001);
	}
}
