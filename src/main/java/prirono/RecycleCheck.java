package prirono;

/**
 * A task to check the recycled socket before we use it.
 */
public class RecycleCheck implements Runnable {
	final HttpConnection owner;

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// A closed connection does nothing.
		if (!owner.isShutdown()) {
			// The carrier is used when the response is back or the carrier is fresh.
			if (HttpConnection.getResponse(owner) != null || !owner.reusingCarrier) {
				/*
				 * Ok, it looks like we have a fresh connection or the response
				 * is back.
				 */
				HttpConnection.connectVia(owner, owner.carrier, "conn");
			} else {
				/* This connection has failed. Go on to create a new one. */
				Logger
						.logLevel(
								this
										+ ": recycled connection shut down with "
										+ owner.carrier.getStatusName(),
								15, "HTTPstack");
				// The route is read from the old carrier before it is cleared, then a new
				// connection is made over that route.
				owner.carrierReusable = false;
				ComponentRoute owner2 = owner.carrier.route;
				/* Reset our current carrier. */
				owner.carrier = null;
				HttpConnection.connectWith(owner, owner2);
			}
		}
	}

	RecycleCheck(HttpConnection owner) {
		this.owner = owner;
	}
}
