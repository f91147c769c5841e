/*
 * Stores four fixed parameters and builds a new geometric ExpSequence from them on each create, so
 * every caller gets its own Backoff state.
 */
package prirono.util;

/**
 * Makes geometric ExpSequences with the same parameters.
 */
public final class ExpBackoffFactory implements BackoffFactory {

    private final int initial, limit, steps, jitter;

    ExpBackoffFactory(final int initial, final int limit, final int steps, final int jitter) {
        this.initial = initial;
        this.limit = limit;
        this.steps = steps;
        this.jitter = jitter;
    }

    public Backoff create() {
        return ExpSequence.geometric(initial, limit, steps, jitter);
    }

    @Override
    public String toString() {
        // Lists the parameters in constructor order.
        return "exp(" + initial + "," + limit + "," + steps + "," + jitter + ")";
    }
}
