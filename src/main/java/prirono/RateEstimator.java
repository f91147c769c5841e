/*
 * Tracks a throughput multiplier across an ordered array of BandwidthEstimator segments, each
 * covering a window range from minWindow to maxWindow. adjust is the main update. It resets or
 * splits segments depending on where the new base index falls, ages scale and decay rate, feeds
 * the sample to every segment, and keeps the smallest estimate, clamped to at least 34000. rescale
 * divides scale and weight by 1024 when they grow past it. selectSegment then publishes the
 * multiplier through the segment whose window contains it.
 */
package prirono;

/**
 * Estimates a rate multiplier from a set of bandwidth estimator segments.
 */
public final class RateEstimator extends ScaledRateMath {

  //-------------------------------------------------------

  static double getWeight(RateEstimator re) {
    return re.weight;
  }

  //-------------------------------------------------------

  int updateCount;
  /**
   * Index of the last sample seen by adjust. A base index before it leads to splitting instead of
   * a full reset.
   */
  int lastTimestamp = 0;
  BandwidthEstimator currentSegment = null;
  /**
   * Filled from index 0 with no gaps and trailing slots left null. The array length caps the
   * number of segments.
   */
  final BandwidthEstimator[] segments;
  private double scale;
  final double alphaScale;
  final double betaScale;
  private double weight;
  private double decayRate;

  //-------------------------------------------------------

  @Override protected void adjust(final int baseIndex_, final int exchangeDuration_,
    final int nextIndex_) {
    // A base index before lastTimestamp splits segments only if it lies beyond the first segment's
    // base, merging first when the array is full; otherwise nothing changes. A base at or after
    // lastTimestamp resets every segment to it and clears their pending deltas.
    if (baseIndex_ < this.lastTimestamp) {
      if (baseIndex_ > this.segments[0].baseIndex) {
        // all slots are in use: merge two segments first
        if (this.segments[this.segments.length - 1] != null) {
          mergeSegments(baseIndex_);
        }
        splitSegment(baseIndex_);
      }
    } else {
      for (int in = 0; in < this.segments.length; in++) {
        if (this.segments[in] != null) {
          this.segments[in].reset(baseIndex_);
          this.segments[in].pendingDelta = 0;
        }
      }
      this.lastTimestamp = baseIndex_;
    }
    
    // avoid a zero divisor below
    final int estimateSize = exchangeDuration_ > 0 ? exchangeDuration_ : 1;
    
    // The first update skips rescaling and aging, so it runs with the initial scale and decay
    // rate.
    if (this.updateCount != 0) {
      // keep scale and weight within range
      rescale();
      
      // age old information
      this.scale *= this.alphaScale;
      this.decayRate *= this.betaScale;
    }
    this.updateCount++;
    // weight accumulates the decaying rate. For example, with betaScale 0.5 and decayRate 1 the
    // first three updates add 1, 0.5 and 0.25.
    this.weight += this.decayRate;

    final double mScale = this.scale * (nextIndex_ - this.lastTimestamp);
    // Sizes are divided by 2^32, matching the 4.294967296E09 factor used wherever a multiplier
    // comes from an index span and a size.
    final double mEstimateSize = this.scale * estimateSize / 4.294967296E09;

    BandwidthEstimator bestSegment = null;
    // Starting at Integer.MAX_VALUE makes the smallest segment estimate win. Because the
    // comparison is <=, a later segment wins ties.
    this.multiplier = Integer.MAX_VALUE;
    for (int in = 0; in < this.segments.length; in++) {
      final BandwidthEstimator segment = this.segments[in];
      if (segment != null) {
        final int mult = segment.updateEstimate(mScale, mEstimateSize);
        segment.addSamplePoint(this.decayRate, estimateSize, nextIndex_);
        if (mult <= this.multiplier) {
          bestSegment = segment;
          this.multiplier = mult;
        }
      }
    }

    // If no estimate fell below MAX_VALUE - 100, use the raw ratio 2^32 * span / size, capped
    // there. For example, span 1 and size 4096 give 1048576.
    if (this.multiplier >= Integer.MAX_VALUE - 100) {
      this.multiplier = 
        (int) Math.min(Integer.MAX_VALUE - 100, 
                       4.294967296E09 * (nextIndex_ - this.lastTimestamp) / estimateSize);
    }
    // lower bound for the multiplier
    if (this.multiplier < 34000) {
      this.multiplier = 34000;
    }

    selectSegment(bestSegment);
    this.lastTimestamp = nextIndex_;
  }

  //-------------------------------------------------------

  private void selectSegment(BandwidthEstimator bestSegment) {
    // prefer the segment whose window contains the multiplier
    for (int in = 0; in < this.segments.length; in++) {
      // The first segment whose window contains the multiplier overrides the segment passed in. If
      // none contains it, the passed segment publishes.
      if (this.segments[in] != null 
        && this.segments[in].minWindow <= this.multiplier
        && this.multiplier <= this.segments[in].maxWindow) {
        bestSegment = this.segments[in];
        break;
      }
    }
    
    bestSegment.publishWindow(this.multiplier);
  }
  
  //-------------------------------------------------------
  
  private void splitSegment(final int baseIndex) {
    int in = 0;
    // find the first segment that can be split
    while (this.segments[in] != null) {
      final BandwidthEstimator segment = this.segments[in];
    
      // The segment's lambda is 2^32 times the index span since its base, divided by its byte
      // count. For example, span 1000 over 4294967296 bytes gives 1000.
      final double segmentLambda = 4.294967296E09 * (baseIndex - segment.baseIndex) / segment.byteCount;
      // A segment whose upper window is within about 1% of lambda is reset and skipped. With
      // lambda 1000, any maxWindow up to 1011 is skipped.
      if (segment.maxWindow <= 1.01 * segmentLambda + 1.0) {
        segment.reset(baseIndex);
        in++;
        continue;
      }

      // If the lower window is already within about 1% of lambda, the segment is not split and its
      // ssthresh is set to MAX_VALUE. Otherwise it is cut at lambda rounded, and the new segment
      // starts there.
      if (segment.minWindow >= 0.99 * segmentLambda - 1.0) {
        segment.ssthresh = Integer.MAX_VALUE;
      } else {
        final BandwidthEstimator split = new BandwidthEstimator(this, segment);

        // split at the estimated lambda
        segment.maxWindow = split.minWindow =
          (int) (segmentLambda + 0.5);
        segment.reset(baseIndex);
        split.ssthresh = Integer.MAX_VALUE;

        // shift the following segments right to make room
        System.arraycopy(this.segments, in + 1, this.segments, in + 2, this.segments.length
          - (in + 2));
        this.segments[in + 1] = split; // insert after
        
      }
      return; // split at most one segment
    }
  }

  //-------------------------------------------------------
  
  private void rescale() {
    int in;
    // Each of scale and weight is divided at most once per call, and every non-null segment gets
    // toKilobytes or scaleToKb called alongside.
    if (this.scale > 1024.0) {
      this.scale /= 1024.0;
      for (in = 0; in < this.segments.length; in++) {
        if (this.segments[in] != null) {
          this.segments[in].toKilobytes();
        }
      }
    }
    if (this.weight > 1024.0) {
      this.weight /= 1024.0;
      this.decayRate /= 1024.0;
      for (in = 0; in < this.segments.length; in++) {
        if (this.segments[in] != null) {
          this.segments[in].scaleToKb();
        }
      }
    }
  }
  
  //-------------------------------------------------------

  public RateEstimator(final int count, final double theAlphaScale, final double theBetaScale,
    final double[] saved) {
    this.segments = new BandwidthEstimator[count];
    this.scale = 1;
    this.alphaScale = theAlphaScale;
    this.betaScale = theBetaScale;
    final BandwidthEstimator firstSegment = new BandwidthEstimator(this, saved);
    this.segments[0] = firstSegment;
    
    // With saved state, weight starts at 1, decay at 0.4, and the multiplier at saved[6] /
    // saved[0]. A non-positive result is only logged. Without saved state, weight 0 makes isReady
    // true.
    if (saved != null) {
      this.weight = 1.0;
      this.decayRate = 0.4;
     double lambda = saved[6] / saved[0];
     this.multiplier = (int) lambda;
     if (this.multiplier <= 0) {
       Assert.logAssertion(false, "lambda is " + this.multiplier + " computed as " + saved[6]
         + "/" + saved[0]);
     } 
     
      firstSegment.publishWindow(lambda);
    } else {
      this.weight = 0;
      this.decayRate = 1;
    }
  }

  //-------------------------------------------------------

  @Override protected final boolean checkThreshold(final int mBoundedSampleCount) {
    // True only while updates and bounded samples together number fewer than two; for example,
    // updateCount 1 with 0 samples.
    if (this.updateCount + mBoundedSampleCount < 2) {
      return true;
    } else {
      return false;
    }
  }
  
  //-------------------------------------------------------
  
  private void mergeSegments(final int baseIndex) {
    // find the segment (except the first) with the lowest ssthresh
    int in;
    // The scan starts at index 1, so the first segment is never merged away. The loop leaves in
    // equal to the number of segments.
    int delta = Integer.MAX_VALUE;
    int minIndx = -1;
    for (in = 1; in < this.segments.length && this.segments[in] != null; in++) {
      final BandwidthEstimator segment = this.segments[in];
      if (segment.ssthresh < delta) {
        delta = segment.ssthresh;
        minIndx = in;
      }
    }
    Assert.checkAssertion(in > 2); // need at least 3 segments
    
    // base index of the last segment
    final int pos0 = this.segments[in - 1].baseIndex;
    // The last segment is dropped when no candidate was found, or when its base lies further back
    // than 16 * (baseIndex - delta) + 60000. For example, with baseIndex 100000 and delta 99000
    // the limit is 76000.
    if (minIndx < 0 || baseIndex - pos0 > (baseIndex - delta) * 16 + 60000) {
      // drop the last segment and let the one before it cover the rest
      this.segments[in - 1] = null;
      this.segments[in - 2].maxWindow = Integer.MAX_VALUE - 100;
    } else {
      // merge the segment with the lowest ssthresh into its lower neighbour
      final BandwidthEstimator segment_l = this.segments[minIndx - 1];
      final BandwidthEstimator segment_h = this.segments[minIndx];
      // the two segments must be adjacent
      Assert.checkAssertion(segment_l.maxWindow == segment_h.minWindow);

      final double logmn0 = Math.log(segment_l.minWindow);
      final double logmn1 = Math.log(segment_h.minWindow);
      final double logmn2 = Math.log(segment_h.maxWindow);

      // share of the upper segment in the merged logarithmic range
      final double proportionLow = (logmn2 - logmn1) / (logmn2 - logmn0);
      // For example, windows 100, 1000 and 10000 give a proportion of 0.5. The lower segment
      // absorbs the upper one and takes over its maxWindow.
      segment_l.blendWith(segment_h, proportionLow);
      segment_l.maxWindow = segment_h.maxWindow;

      // close the gap
      System.arraycopy(this.segments, minIndx + 1, this.segments, minIndx, this.segments.length
        - (minIndx + 1));
      // The copy leaves a duplicate reference in the last slot, so it is cleared.
      this.segments[this.segments.length - 1] = null;
    }
  }

  //-------------------------------------------------------
  // ScaledRateMath

  @Override protected final void setRate(final int updatedTimestamp) {
    // Resets every segment to the new timestamp and records it as floor with phase 0.
    for (int in = 0; in < this.segments.length; in++) {
      final BandwidthEstimator segment = this.segments[in];
      if (segment != null) {
        segment.reset(updatedTimestamp);
      }
    }
    this.floor = updatedTimestamp;
    this.phase = 0;
  }
   
  //-------------------------------------------------------
  
  @Override protected final double[] computeWeights(final double sampleCountExtended) {
    // No weights exist before the first adjust call.
    if (this.updateCount == 0) {
      return null;
    } else {
      return this.currentSegment.snapshot(sampleCountExtended);
    }
  }

  //-------------------------------------------------------
  
  @Override protected final void setLevel(final int level) {
    this.multiplier = level;
    // A level set from outside is published through the segment whose window contains it, falling
    // back to the first segment.
    selectSegment(this.segments[0]);
  }

  //-------------------------------------------------------

  @Override protected final boolean isReady() {
    // Ready only while weight is still 0. That holds after construction without saved state, until
    // the first adjust adds decayRate.
    return this.weight == 0;
  }
    
}
