package prirono;

public final class NtpOffsetFilter
{
																	  final NtpClock					   owner;
																	  long								   lowBound, midpoint, highBound;
																	  double							   minRate, maxRate, drift;
																		// The drift scaled by 2^32
																		int scaledDrift;
																	  long								   cutoffTime;
																	  long					   	   deadline;
																	  String							   note;



	/** Returns true if the bounds could be solved. */
	private boolean trySolve()
	{
		boolean ok = true;
		// A solve is attempted only when the two sequences overlap in time. Disjoint sequences
		// still count as success, with bounds extrapolated at rate 1 and rates set to 0.5..1.5.
		if (leftSeq.head.first < rightSeq.tail.first && rightSeq.head.first < leftSeq.tail.first)
		{
			if (NtpClock.computeBoundsFor(owner,leftSeq,rightSeq,deadline))
			{ lowBound=NtpClock.getBridgeValue(owner); minRate=NtpClock.getBridgeSlope(owner);
			  // The reversed sequences give the upper bound, whose slope must exceed minRate. On
			  // failure they are reversed back, so both are left as built.
			  leftSeq.reverseElements(); rightSeq.reverseElements();
			  if (NtpClock.computeBoundsFor(owner,leftSeq,rightSeq,deadline) && NtpClock.getBridgeSlope(owner)>minRate)
			  {
				highBound=NtpClock.getBridgeValue(owner); maxRate=NtpClock.getBridgeSlope(owner);
				note="Wide space";
			  }
			  else
			  { rightSeq.reverseElements(); leftSeq.reverseElements();
			    ok=false; }}
			 else
			 { ok=false; }}
		else
		{ lowBound=leftSeq.tail.second + deadline-leftSeq.tail.first;
		  highBound=rightSeq.tail.second + deadline-rightSeq.tail.first;
		  minRate=0.5; maxRate=1.5;
		  note="Disjoint bound seqs"; }
		return ok;
	}



	/**
	 * Returns the time of the next echo, kept between 5 seconds and 58 minutes
	 * after the latest forward sample.
	 */
	long computeDelay(boolean initialPingDelay)
	{
		// Example: rates 0.9999..1.0003 around drift 1.0001 give 0.0002. A bound width of 1000
		// then requests (1500 - 500) / 0.0002 = 5000000 ms.
		double maxError = Math.max(maxRate-drift,drift-minRate);
		if (maxError < 0.0001) maxError=0.0001;
			// Never assume a precision better than 0.01%
		int requestedInterval = (int)(((1500L-((highBound-lowBound)/2))/maxError));
		if (!initialPingDelay)
		{ // Cap the interval of a maintenance ping
		  // A maintenance interval is capped at the distance from the first forward bound to the
		  // deadline plus 180000 ms.
		  int upper = (int)(this.deadline-cutoffTime)+180000;
		  if (requestedInterval>upper) requestedInterval=upper; }
		if (owner.stats!=null) owner.stats.delayStats.getAndSet(requestedInterval);

		long now = NtpClock.getForwardSamples(owner).lastTime();
		// The requested interval is converted to an absolute time and clamped to 5000..3480000 ms
		// after the latest forward sample. The double-to-int cast saturates, so huge intervals end
		// at the upper clamp.
		requestedInterval += this.deadline-now;
		if (requestedInterval<5000) requestedInterval=5000;
		else if (requestedInterval>=3480000) requestedInterval=3480000;
		return requestedInterval+now;
	}

				SortedQueue leftSeq, rightSeq;
	/** Rebuild both sequences from the samples, skipping the given number of the oldest bounds. */
	private void rebuildSeqs(int skipBounds)
	{
		int leftDegree=NtpClock.getBackwardSamples(owner).head, rightDegree=NtpClock.getForwardSamples(owner).head;
		// Drops the oldest bounds of both sample lists merged by time. Once one list runs out, the
		// rest of the skip count comes from the other.
		while (--skipBounds>=0)
		{
			if (leftDegree>=NtpClock.getBackwardSamples(owner).tail+1) { rightDegree+=skipBounds+1; break; }
			if (rightDegree>=NtpClock.getForwardSamples(owner).tail+1) { leftDegree+=skipBounds+1; break; }
			if (NtpClock.getBackwardSamples(owner).elements[leftDegree].first<NtpClock.getForwardSamples(owner).elements[rightDegree].first) ++leftDegree;
			else ++rightDegree;
		}
		leftSeq=new SortedQueue(NtpClock.getBackwardSamples(owner).size(),0);
		rightSeq=new SortedQueue(NtpClock.getForwardSamples(owner).size(),-1);
		while (leftDegree<NtpClock.getBackwardSamples(owner).tail) leftSeq.insert(NtpClock.getBackwardSamples(owner).elements[leftDegree++]);
		for(int i=NtpClock.getForwardSamples(owner).tail-1; i>=rightDegree; --i) rightSeq.insert(NtpClock.getForwardSamples(owner).elements[i]);
		// Plug in bounds so that neither sequence gets ahead of the other
		if (rightSeq.tail.second>leftSeq.tail.second)
		{
			// The added bounds keep the right sequence's last value no higher than the left's, and
			// keep the two sequences overlapping at their ends.
			long   clearID = Math.min(rightSeq.tail.first,leftSeq.head.first);
			rightSeq.insert(new LongPair(clearID-1,leftSeq.tail.second)); }
		if (rightSeq.tail.first>=leftSeq.head.first) rightSeq.insert(new LongPair(leftSeq.head.first-1,rightSeq.tail.second));
		if (leftSeq.tail.first<=rightSeq.head.first) leftSeq.insert(new LongPair(rightSeq.head.first+1,leftSeq.tail.second));
		rightSeq.reverseElements();
		// Read after the reversal, so it holds the earliest time of the right sequence;
		// computeDelay uses it.
		this.cutoffTime=rightSeq.head.first;
	}



	/**
	 * Finds the largest deviation, relative to the time left until the deadline, of a bound
	 * in one sequence from the value interpolated in the other sequence.
	 */
	private double findBestWidth()
	{
		// Stays -100 when no point could be interpolated in either direction.
		double max = -100.0;
		// s=1 measures the left sequence against the right, and s=-1 the reverse with the sign
		// flipped, so both deviations point the same way.
		for (int s=1; s>=-1; s-=2)
		{
			 SortedQueue cr1, cr2;
			 if (s>=0) { cr1=leftSeq; cr2=rightSeq; }
			 else { cr1=rightSeq; cr2=leftSeq; }
			 int p=0, q;
			 // Points earlier than the other sequence's first element cannot be interpolated and
			 // are skipped.
			 for(q=0; cr1.elements[q].first<cr2.head.first; q++);
			 for(; q<=cr1.lastIndex; q++)
			 {
				LongPair center = cr1.elements[q];
				while (p<cr2.lastIndex && cr2.elements[p+1].first<center.first) p++;
				if (p==cr2.lastIndex) break;
				long portion = NtpClock.interpolateSample(cr2.elements[p],center.first,cr2.elements[p+1]);
				long  outage = center.second-portion;
				// Example: an outage of 20 at 10000 before the deadline gives 0.002, or -0.002
				// when s=-1.
				double width = (double)outage/(deadline-center.first)*s;
				if (width>max) max=width;
			 }
		}
		return max;
	}

	/** Widens the rate range when a new centroid falls outside the current bounds. */
	void adjust(long centroid)
	{
		if (owner.stats!=null) owner.stats.adjustStats.getAndSet(centroid-midpoint);
		double delta;
		if (centroid>highBound) delta=centroid-highBound;
		else if (centroid<lowBound) delta=lowBound-centroid;
		else return;
		// Example: a centroid 30 above highBound with 10000 between deadline and uncertainty
		// widens each rate by 0.003.
		delta/=deadline-NtpClock.getUncertainty(owner);
		maxRate+=delta; minRate-=delta;
	}

	/** Solves the bounds, ignoring as few of the oldest bounds as needed. */
	NtpOffsetFilter(NtpClock clock) throws OctoException
	{
		owner=clock;
		// The deadline is 10 past the newest sample in either list, and both lists are extended to
		// it under the predictor lock.
		deadline=Math.max(NtpClock.getBackwardSamples(clock).lastTime(),NtpClock.getForwardSamples(clock).lastTime())+10;
		synchronized (NtpClock.getLock(clock))
		{
			NtpClock.getBackwardSamples(clock).extendTo(deadline);
			NtpClock.getForwardSamples(clock).extendTo(deadline);
		}
		if (NtpClock.getForwardSamples(clock).isTooShort() || NtpClock.getBackwardSamples(clock).isTooShort()) throw new OctoException(clock);
		rebuildSeqs(0);
		if (!trySolve())
		{
		double     delta = findBestWidth();
		// Invariant: baseCut fails to solve. chosenCut starts at the total sample count minus 2
		// (sizes 6 and 5 give 9) and is checked again after the search.
		int chosenCut=NtpClock.getForwardSamples(clock).size()+NtpClock.getBackwardSamples(clock).size()-2, baseCut=0, targetCut;
			// Binary search for the smallest number of ignored bounds that gives a solution
			while (chosenCut>baseCut+1)
			{
				targetCut=(baseCut+chosenCut)/2;
				rebuildSeqs(targetCut);
				if (trySolve()) { chosenCut=targetCut; }
				else { baseCut=targetCut; }
			}
			rebuildSeqs(chosenCut);
			if (!trySolve())
			{
				Logger.logLevel((Object)("Ordinary case suddenly failed after ignoring "+chosenCut+" bounds"),5,"NTPoid");
				throw new OctoException(clock);
			}
			// The widening uses the deviation measured before any bounds were ignored.
			maxRate+=2*delta; minRate-=2*delta; note="Ignore "+chosenCut+" bounds & widen by "+delta;
		}
	}

	void updateEstimates()
	{
		midpoint=(highBound+lowBound)/2;
		// Stores the mean rate minus 1 in units of 2^32 (1.0001 gives about 429496), then rounds
		// drift to that precision. This fits an int only while the deviation stays below 0.5.
		scaledDrift=(int)(((minRate+maxRate)/2-1)*(1L<<32));
		drift=1+(double)scaledDrift/(1L<<32); }
}
