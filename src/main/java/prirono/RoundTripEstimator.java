package prirono;

/**
   Keeps a smoothed round trip time and its variation and derives a timeout from them.
 */
public final class RoundTripEstimator {

private int smoothed;
private int variance;
private int timeout=3000;
private ConnectionConfig limits;
private boolean first = true;
private MessageFlags owner;
	
public RoundTripEstimator(MessageFlags owner, ConnectionConfig limits) {
	this.owner = owner;
	this.limits = limits;
}
				
public void addSample(int rtt) {
	if(first)
	{
		first = false;
		smoothed = rtt;
		// On the first sample the variance is half the RTT, so an RTT of 100 gives a timeout of
		// 100+max(10,200)=300.
		variance = rtt/2;
	}
	else
	{
		// The variance is updated with the old smoothed value, so these two lines must stay in
		// this order.
		variance = (int) (0.75*variance + 0.25*Math.abs(smoothed-rtt));
		smoothed = (int) (0.875*smoothed + 0.125*rtt);
	}
	if(owner.target!=null)
		owner.target.estimateFlow.scheduleAt(smoothed); // the rtt.estimateflow gauge holds the smoothed RTT
	
	// The margin over the smoothed RTT is at least 10.
	timeout = smoothed + Math.max(10, 4*variance);	
}

public int getTimeout() {
	// The timeout is clamped to the limits. maxRtt is applied last, so it wins if minRtt exceeds
	// it.
	return Math.min(limits.maxRtt, Math.max(timeout, limits.minRtt));
}

public void backoff() {
	// The doubled value lasts only until the next sample recomputes the timeout.
	timeout *= 2;
}

}
