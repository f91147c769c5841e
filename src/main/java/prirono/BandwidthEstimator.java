package prirono;

/**
 * One segment of a RateEstimator: a multiplier window [minWindow, maxWindow] with a weighted
 * least-squares fit of elapsed time over bytes sent since baseIndex.
 */
final class BandwidthEstimator {
    // 2^32, the factor between time per byte and the multiplier
    private static final double UNIT = 4.294967296E09;

    private final RateEstimator owner;
    int baseIndex;
    double byteCount;
    /** Time from baseIndex to the owner's last update, whose bytes this segment did not count. */
    double pendingDelta;
    int minWindow;
    int maxWindow;
    /** Time of the last publish; the segment published longest ago is merged first. */
    int ssthresh;
    // scale-weighted time and size of the exchanges
    private double timeSum;
    private double sizeSum;
    // decay-weighted sums of the fit, x = bytes / 2^32, y = elapsed time
    private double sxx;
    private double sx;
    private double sy;
    private double syy;
    private double sw;
    private double count;
    private double sxy;

    /** A fresh segment covering every window, restored from a snapshot when saved is not null. */
    BandwidthEstimator(RateEstimator owner, double[] saved) {
        this.owner = owner;
        this.minWindow = 34000;
        this.maxWindow = Integer.MAX_VALUE - 100;
        this.baseIndex = owner.lastTimestamp;
        this.ssthresh = owner.lastTimestamp;
        if (saved != null) {
            sxx = saved[0];
            sx = saved[1];
            sy = saved[2];
            syy = saved[3];
            sw = saved[4];
            count = saved[5];
            sxy = saved[6];
        }
    }

    /** A copy of segment, for the upper part of a split. */
    BandwidthEstimator(RateEstimator owner, BandwidthEstimator segment) {
        this.owner = owner;
        this.baseIndex = segment.baseIndex;
        this.byteCount = segment.byteCount;
        this.pendingDelta = segment.pendingDelta;
        this.minWindow = segment.minWindow;
        this.maxWindow = segment.maxWindow;
        this.ssthresh = segment.ssthresh;
        this.timeSum = segment.timeSum;
        this.sizeSum = segment.sizeSum;
        this.sxx = segment.sxx;
        this.sx = segment.sx;
        this.sy = segment.sy;
        this.syy = segment.syy;
        this.sw = segment.sw;
        this.count = segment.count;
        this.sxy = segment.sxy;
    }

    void reset(int base) {
        this.pendingDelta = owner.lastTimestamp - base;
        this.baseIndex = base;
        this.byteCount = 0;
    }

    /** Adds one exchange and returns this segment's multiplier, or Integer.MAX_VALUE without data. */
    int updateEstimate(double mScale, double mEstimateSize) {
        timeSum += mScale;
        sizeSum += mEstimateSize;
        if (sizeSum <= 0) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.min(Integer.MAX_VALUE - 100, timeSum / sizeSum);
    }

    void addSamplePoint(double weight, int size, int nextIndex) {
        byteCount += size;
        double x = byteCount / UNIT;
        double y = nextIndex - baseIndex - pendingDelta;
        sxx += weight * x * x;
        sx += weight * x;
        sy += weight * y;
        syy += weight * y * y;
        sw += weight;
        count += 1;
        sxy += weight * x * y;
    }

    void publishWindow(double lambda) {
        owner.currentSegment = this;
        ssthresh = owner.lastTimestamp;
    }

    /** The scale was divided by 1024: divide the scale-weighted sums alike. */
    void toKilobytes() {
        timeSum /= 1024.0;
        sizeSum /= 1024.0;
    }

    /** The weight was divided by 1024: divide the weighted sums of the fit alike. */
    void scaleToKb() {
        sxx /= 1024.0;
        sx /= 1024.0;
        sy /= 1024.0;
        syy /= 1024.0;
        sw /= 1024.0;
        sxy /= 1024.0;
    }

    /** Takes share of the upper neighbour into this segment. */
    void blendWith(BandwidthEstimator upper, double share) {
        double own = 1 - share;
        timeSum = timeSum * own + upper.timeSum * share;
        sizeSum = sizeSum * own + upper.sizeSum * share;
        sxx = sxx * own + upper.sxx * share;
        sx = sx * own + upper.sx * share;
        sy = sy * own + upper.sy * share;
        syy = syy * own + upper.syy * share;
        sw = sw * own + upper.sw * share;
        count = count * own + upper.count * share;
        sxy = sxy * own + upper.sxy * share;
    }

    /** The fit's sums times weight: {sxx, sx, sy, syy, sw, count, sxy}; lambda = [6] / [0]. */
    double[] snapshot(double weight) {
        return new double[] { sxx * weight, sx * weight, sy * weight, syy * weight, sw * weight,
            count * weight, sxy * weight };
    }
}
