/*
 * Backoff whose value follows current = current * factor + increment, clamped at limit. The
 * direction is fixed at construction by whether one step from initial stays the same or grows.
 */
package prirono.util;

public final class LinearSequence implements Backoff {

    double current;
    final double initial;
    final double factor;
    final double increment;
    final boolean increasing;
    final double limit;

    public LinearSequence(final int initial, final double factor, final double increment, final double limit) {
        this.initial = initial;
        this.factor = factor;
        this.increment = increment;
        this.increasing = initial * factor + increment >= initial;
        this.limit = limit;
        reset();
    }

    public double advanceValue() {
        final double x = current;
        current *= factor;
        current += increment;
        if (increasing) {
            current = Math.min(current, limit);
        } else {
            current = Math.max(current, limit);
        }
        // Returns the value from before the step, so the first next gives initial. Initial 100,
        // factor 1, increment 50 and limit 200 yield 100, 150, 200, 200.
        return x;
    }

    public boolean isExhausted() {
        // Exact equality holds because clamping assigns limit itself.
        return current == limit;
    }

    public void reset() {
        this.current = initial;
    }

    public long next() {
        return (long) advanceValue();
    }

    public long current() {
        return (long) peekValue();
    }

    public double peekValue() {
        return current;
    }
}
