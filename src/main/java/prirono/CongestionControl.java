/*
 * Keeps a congestion window as an integer from which write takes 10 for each extra packet, and
 * moves between slow start, congestion avoidance and a halving state. sendPacket grows the window
 * for each data packet by an amount set by the state. checkWindow shrinks it and enters HALFING on
 * a drop, and flush returns to SLOW_START with the starting window of 10. HALFING lasts until
 * sendPacket sees a time at or past the ping that checkWindow recorded.
 */
package prirono;

/** An object for implementing TCP congestion control.
 */
public final class CongestionControl implements Channel2 {
	private int state = SLOW_START;
	private long lastPing = -1;
	private int window = 10;
	private byte pending = 0; // extra packets counted so far.
	private MessageFlags config;
	private ConnectionConfig rtt;

	private static String stateName(int s) {
		switch(s) {
		case SLOW_START: return "SLOW_START";
		case CONGESTION_AVOIDANCE : return "CONGESTION_AVOIDANCE";
		case HALFING: return "HALFING";
		default: return null;
		}
	}

	CongestionControl(MessageFlags config, ConnectionConfig rtt) {
		this.config = config;
		this.rtt = rtt;
	}

	/** {@inheritDoc} */
	@Override
	public void sendPacket(DataPacket x, long current, boolean nonStart) {
		// lastPing starts at -1 and is set by checkWindow, so HALFING ends on the first send whose
		// time has reached that recorded ping.
		if (state == HALFING && current >= lastPing) {
			changeState(CONGESTION_AVOIDANCE, null);
		}
		if (x.hasData) {
			switch(state) {
			case SLOW_START: window += 20; break;
			case CONGESTION_AVOIDANCE : window += 10; break;
			case HALFING : window += 5; break;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void write(DataPacket p) {
		// Takes up to window/10 extras, capped at 4*maxDelayedAcks; e.g. window 47 with
		// maxDelayedAcks 2 gives min(8, 4) = 4 and leaves window 7.
		int extra = Math.min(4 * rtt.maxDelayedAcks, window / 10);
		window -= 10 * extra;
		pending += extra;
		p.extraCounter = pending;
		// Whatever stays above 10 after the deduction is cut to 5; e.g. window 250 with a cap of 8
		// drops to 170 and then becomes 5.
		if (window > PRECISION_10) {
			if (config.reliable)
				Logger.logLevel((Object) ("Reduces can send now from " + window +
					       " to " + 5 + " with precision "
					       + PRECISION_10), 15, "fctcp");
			window = 5;
		}
	}

	/** {@inheritDoc} */
	@Override
	public boolean checkWindow(int dropped, long pingPost)
	{
		boolean ok = false;
		if (config.reliable) {
			Logger.logLevel((Object) (config.label + ": " + dropped
				+ " packets dropped, next ping to use is " + pingPost),
				15, "fctcp");
		}
		// A drop reported while already in HALFING returns false and keeps the ping recorded
		// earlier.
		if (state != HALFING) {
			window = Math.max(0, window - 10);
			changeState(HALFING, "packet dropped");
			lastPing = pingPost;
			ok = true;
		}
		return ok;
	}

	/** {@inheritDoc} */
	@Override
	public void flush() {
		window = 10;
		changeState(SLOW_START, "rtt timeout");
	}

	/** {@inheritDoc} */
	@Override
	public void close() {
		if (state == CONGESTION_AVOIDANCE) {
			if (config.reliable)
				Logger.logLevel((Object) (config.label + ": Allows sending an "
					+ "extra packet during congestion avoidance"),
					15, "fctcp");
			window += 10;
		}
	}

	@Override
	public boolean isOpen() {
		return window >= 10;
	}

	private void changeState(int newState, String why) {
		if (state != newState) {
			if (config.reliable)
				Logger.logLevel((Object) (config.label
					+ ": Changes state from " + stateName(state)
					+ " to " + stateName(newState) + "." + (why == null ? ""
							: ". Reason:" + why)), 15, "fctcp");
			state = newState;
		}
	}

	/** {@inheritDoc} */
	@Override
	public void writeValues(Object[] w) {
	}

	private static final int PRECISION_10 = 10;

	private static final int SLOW_START = 0;

	private static final int CONGESTION_AVOIDANCE = 1;

	private static final int HALFING = 2;
}
