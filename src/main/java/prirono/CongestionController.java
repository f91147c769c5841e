/*
 * Paces sending with a credit counter kept in ten-thousandths of a packet. The counter grows with
 * each data packet according to one of three states (slow start, congestion avoidance, just
 * recovered) and is spent in whole packets by write. An optional token bucket, built by
 * writeValues from a bandwidth, meters payload bytes, and whether it still holds tokens decides
 * state exits and bonus growth. checkWindow enters the recovered state after drops, flush returns
 * to slow start, and close recomputes the growth bonus. Logging happens only when the connection
 * is flagged reliable.
 */
package prirono;

import prirono.util.ArraySort;
import prirono.util.TokenBucket;

public final
class CongestionController implements Channel2 {
	private ConnectionConfig estimator;
	private MessageFlags connection;
	private TimeSource3 clock;
	
	/**
	 * Defaults for the rate arguments that writeValues passes with the bandwidth to RateMath; they
	 * are replaced only when at least seven values arrive.
	 */
	private int minRate = 10000;
	
	private int rateDelta = -10000;
	
	/**
	 * Credit added per data packet in slow start; 30000 is three packets.
	 */
	private int increaseStep = 30000;
	
	/**
	 * ackCount counts data packets since the last close; close recomputes growthBonus from it.
	 */
	private int ackCount, growthBonus;
	
	private int rateCeiling;
	
	private static final int SLOW_START_STATE = 0;
	private static final int CONGESTION_AVOIDANCE_STATE = 1;
	private static final int JUST_RECOVERED_STATE = 2;
	
	private int state = SLOW_START_STATE;
	private long stateDeadlineTime = -1;
	
	@Override public
	void sendPacket(DataPacket packet, long ts,
			boolean isPing) {
		
		// congestion control
		if (packet.hasData) {
			ackCount++;
			if (rateMeter != null) {
				rateMeter.refresh();
				if ((packet.hasData) && !isPing) { // do not count ping messages
					rateMeter.consume(packet.payloadLength);
				}
				
				// Tokens are raised back to rateCeiling, so heavy payload can push them down only
				// to that floor.
				if (rateMeter.getTokens() < rateCeiling) {
					rateMeter.setTokens(rateCeiling);
				}
			}
			final boolean hasTraffic = hasTraffic();
			// Recovery ends once the deadline set by checkWindow has passed or the bucket holds
			// tokens again.
			if (state == JUST_RECOVERED_STATE
					&& (ts >= stateDeadlineTime || hasTraffic)) {
				setState(CONGESTION_AVOIDANCE_STATE, null);
			}
			
			// update the send credit
			switch (state) {
				case SLOW_START_STATE:
					sendCredit += increaseStep;
					break;
				case CONGESTION_AVOIDANCE_STATE:
					sendCredit += MSG_SIZE;
					if (hasTraffic)
						sendCredit += growthBonus;
					break;
				case JUST_RECOVERED_STATE:
					sendCredit += MSG_SIZE / 2;
					break;
			}
		}
	}
	
	CongestionController(MessageFlags h, ConnectionConfig ce, TimeSource3 clock) {
		this.connection = h;
		this.estimator = ce;
		this.clock = clock;
	}
	
	@Override public
	void writeValues(Object[] obj) {
		final int[] values = ArraySort.toIntArray(obj);
		// The seven-value block runs first, so the bucket built below uses this call's minRate and
		// rateDelta.
		if (values.length >= 7) {
			baseWindow = values[2];
			dropCountdown = dropThreshold = values[3];
			increaseStep = values[4];
			
			minRate = values[5];
			
			rateDelta = values[6];
			
		}
		
		if (values.length >= 2) {
			final int bandwidth = values[0];
			final int bytes = values[1];
			rateMeter = new TokenBucket(clock, bandwidth, true,
					RateMath.bytesInIntervalInt(
							bandwidth, minRate));
			rateCeiling = RateMath.bytesInIntervalInt(
					bandwidth, rateDelta);
			rateMeter.refresh();
			rateMeter.setTokens(bytes);
		}
		
	}
	
	@Override public
	void close() {
		if (hasTraffic()) {
			// Example: baseWindow 4 and 20 counted packets give 40000 / 20 = 2000, a fifth of a
			// packet per packet; max keeps the divisor at least baseWindow when few or no packets
			// were counted.
			growthBonus = baseWindow * 10000
					/ java.lang.Math.max(ackCount, baseWindow);
		} else {
			if (state == CONGESTION_AVOIDANCE_STATE) {
				if (connection.reliable) {
					Logger.logLevel(
							connection.label
									+ ": Allows sending an extra packet during congestion avoidance",
							15, "fcnew");
				}
				sendCredit += MSG_SIZE;
			}
		}
		ackCount = 0;
	}
	
	private void setState(int value, String note) {
		if (state != value) {
			if (connection.reliable) {
				Logger.logLevel(
						connection.label + ": Changes state from "
								+ stateName(state) + " to " + stateName(value)
								+ "."
								+ (note == null ? "" : ". Reason:" + note),
						15, "fcnew");
			}
			state = value;
		}
	}
	
	private static String stateName(int x) {
		String y;
		switch (x) {
			case SLOW_START_STATE:
				y = "SLOW_START";
				break;
			
			case CONGESTION_AVOIDANCE_STATE:
				y = "CONGESTION_AVOIDANCE";
				break;
			case JUST_RECOVERED_STATE:
				y = "HALFING";
				break;
			default:
				y = null;
		}
		return y;
	}
	
	private boolean hasTraffic() {
		boolean result = true;
		if (rateMeter != null) {
			rateMeter.refresh(); // update the rate meter before checking tokens
			result = rateMeter.getTokens() > 0;
		}
		return result;
	}
	
	@Override public
	boolean checkWindow(int dropped, long timestamp) {
		boolean result = true;
		if (connection.reliable) {
			Logger.logLevel(connection.label + ": " + dropped
					+ " packets dropped, next ping to use is " + timestamp, 15,
					"fcnew");
		}
		if (state == SLOW_START_STATE) {
			// With the default threshold 2, the first drop only lowers the countdown to 1 and
			// returns false; the second reaches 0 and switches state.
			if (--dropCountdown <= 0) {
				setState(JUST_RECOVERED_STATE, "packet dropped");
				stateDeadlineTime = timestamp;
			} else {
				result = false;
			}
		} else {
			if (state != JUST_RECOVERED_STATE && !hasTraffic()) {
				if (!hasTraffic()) {
					sendCredit = Math.max(0,
							sendCredit - MSG_SIZE);
				}
				setState(JUST_RECOVERED_STATE, "packet dropped");
				stateDeadlineTime = timestamp;
			} else {
				result = false;
			}
		}
		return result;
	}
	
	@Override public
	void write(DataPacket meta) {
		// Example: credit 50000 with a cap of 2 spends two packets, leaving 30000, which the check
		// below cuts to 5000.
		final int count = java.lang.Math.min(
				estimator.maxDelayedAcks * 8,
				(int) (sendCredit / (MSG_SIZE)));
		sendCredit -= count * MSG_SIZE;
		// The byte cast and compound assignment make the counter wrap modulo 256.
		sequence += (byte) count;
		meta.extraCounter = sequence;
		if (sendCredit > MSG_SIZE) {
			if (connection.reliable) {
				Logger
						.logLevel(
								"Reduces can send now from "
										+ sendCredit
										+ " to "
										+ MSG_SIZE / 2
										+ " with precision 10000",
								15, "fcnew");
			}
			sendCredit = MSG_SIZE / 2;
		}
	}
	
	@Override public
	boolean isOpen() {
		return sendCredit >= MSG_SIZE;
	}
	
	@Override public
	void flush() {
		// Resets to slow start with two packets of credit and a fresh drop countdown.
		sendCredit = MSG_SIZE * 2;
		setState(SLOW_START_STATE, "rtt timeout");
		dropCountdown = dropThreshold;
	}
	
	private static final int MSG_SIZE = 10000;
	// packets allowed to be sent, in units of 1/10000 of a packet
	private int sendCredit = MSG_SIZE;
	
	private byte sequence = 0;
	private TokenBucket rateMeter = null;
	
	private int baseWindow = 4;
	private int dropThreshold = 2;
	/**
	 * Initialized from dropThreshold, which is declared above and so already holds 2 here.
	 */
	private int dropCountdown = dropThreshold;
}
