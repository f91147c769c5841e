/*
 * Backoff sequence that multiplies its value by a constant factor on each next call, saturates at
 * a limit, and adds random jitter of up to a percentage of the value. A factor above 1 grows
 * toward a larger limit and a factor below 1 decays toward a smaller one, and every limit
 * comparison flips on factor < 1. Instances come from three factories. geometric derives the
 * factor that reaches the limit in a given number of steps, exponential takes the factor directly
 * with no jitter, and decaying derives it from the gap between initial and limit.
 */
package prirono.util;

import prirono.Assert;
import prirono.Logger;

/**
 * An exponential backoff sequence.
 */
public final class ExpSequence implements Backoff {

    double current;
    long last;
    final int initial, limit, jitter;
    final double factor;

    private ExpSequence(final int initial, final int limit, final int jitter, final double factor) {
        if (Double.isNaN(factor) || Double.isInfinite(factor)) {
            Assert.logAssertion(false, "NaN/Inifite not allowed: " + factor);
        }

        this.initial = initial;
        this.limit = limit;
        this.jitter = jitter;
        this.factor = factor;
        reset();
    }

    /**
     * {@inheritDoc}
     */
    public void reset() {
        // Starts one step back so that the first next returns initial. For example, initial 100
        // with factor 2 sets current to 50, and next then yields 100.
        current = initial / factor;
    }


    /**
     * @return jittered exponentially growing sequence
     */
    public long next() {
        current *= factor;
        if (factor < 1 ? current < limit : current > limit) {
            current = limit;
        }
        // the jitter is based on the value before any correction below
        final int truncated = (int)current;
        // The fallback value 10000 is clamped into the initial..limit range. Because truncated is
        // still non-positive here, randomInt returns 0 and this step gets no jitter.
        if (truncated <= 0) {
            Logger.logLevel("Unexpected condition:" + truncated + " " + factor + " " + initial + " " + limit + "    " + jitter + " " + current + " " + last, 5, "ExpSeq");
            current = 10000;
            current = Math.max(current, initial);
            current = Math.min(current, limit);

        }

        // Jitter is randomInt(truncated) * jitter / 100 in int arithmetic. For example, current
        // 200 with jitter 10 adds between 0 and 19.
        last = (long)(current + MathUtils.randomInt(truncated) * jitter / 100);
        return last;
    }

    public long current() {
        return last;
    }

    public boolean isExhausted() {
        return factor < 1 ? current <= limit : current >= limit;
    }

    public static ExpSequence geometric(final int initial, final int limit, final int steps, final int jitter) {
        // The factor is (limit / initial) raised to 1 / steps. Initial 100, limit 1600 and steps 4
        // give about 2, so next returns roughly 100, 200, 400, 800, 1600 before jitter.
        final double x = (double)limit / initial;
        final double y = 1.0 / steps;
        final double factor = Math.pow(x, y);
        if (Double.isNaN(factor) || Double.isInfinite(factor)) {
            Assert.logAssertion(false, initial + " " + limit + " " + steps + "->" + x + " " + y + "==" + Double.doubleToRawLongBits(y));
        }
        return new ExpSequence(initial, limit, jitter, factor);
    }

    /** initial, initial * factor, ... up to limit, without jitter. */
    public static ExpSequence exponential(final int initial, final int limit, final double factor) {
        return new ExpSequence(initial, limit, 0, factor);
    }

    public static ExpSequence decaying(final int initial, final int limit, final int steps, final int jitter) {
        // The factor is 1 - (initial - limit) / steps, which is below 1 when initial exceeds
        // limit. For example, initial 3, limit 1 and steps 4 give 0.5.
        final double factor = 1.0 - ((double)initial - limit) / steps;

        if (Double.isNaN(factor) || Double.isInfinite(factor)) {
            Assert.logAssertion(false, initial + " " + limit + " " + steps);
        }

        return new ExpSequence(initial, limit, jitter, factor);
    }

    public static int stepsFor(final int initial, final int limit, final double factor) {
        // Solves the decaying formula for steps, truncated, so 3, 1 and 0.5 give 4.
        return (int)((initial - limit) / (1.0d - factor));
    }

    /**
     * @param initial starting value of the ExpSequence.
     * @param limit the value the ExpSequence will saturate at.
     * @param jitter a percentage value between 0 and 100.
     * @return a ExpSequenceFactory.
     */
    public static BackoffFactory factory(final int initial, final int limit, final int steps, final int jitter) {
        return new ExpBackoffFactory(initial, limit, steps, jitter);
    }
}
