/*
 * Hands out ping sequence numbers from a sequence window and feeds pong replies back to it.
 * nextSequence reserves the window's upper value and advances it, caching the number until
 * stampPacket writes it into a packet, so calls before stamping return the same number.
 */
package prirono;

import prirono.util.MathUtils;

public final class PingSequencer  {
	private SequenceWindow pinger;
	private long cachedSequence  =  -1;

	int pingStatus(DataPacket packet) {
		return pinger.receive(MathUtils.toUnsigned(packet.pong), false);
	}

	long nextSequence(int priority) {
		long result;
		if(cachedSequence !=  -1)
			result = cachedSequence;
		else {
			int pingWindow = (int)pinger.getWindow();

			// Returns -1, giving no number, when the window exceeds 199 at priority 1 or 149 at
			// priority 2.
			if(pingWindow  >  199  &&  priority  ==  1 ||
					pingWindow  >  149  &&  priority  ==  2)
				result =  -1;
			else {
				result = cachedSequence = pinger.getUpper();
				pinger.setUpper(cachedSequence  +  1);
			}
		}
		return result;
	}

	long peekSequence() {
		return pinger.getUpper();
	}

	PingSequencer(MessageFlags pingFlags) {
		pinger =
			new SequenceWindow(4, 0, 256, false, false, " Ping:",
					pingFlags);
	}

	String describe() {
		return pinger.describe();
	}

	void stampPacket(DataPacket packet) {
		// upper - 1 is the number nextSequence reserved: with upper 300 the reserved 300 leaves
		// upper at 301, and (301 - 1) & 0xff stamps 44.
		packet.ping = (byte)(pinger.getUpper()-1 & 0xff);
		cachedSequence =  -1;
	}

	void resetPing() {
		pinger.flush();
	}

	long pingCount() {
		return pinger.getLower();
	}

	long windowLimit() {
		return java.lang.Math.min(pinger.minReceived(), pingCount()-1);
	}
}
