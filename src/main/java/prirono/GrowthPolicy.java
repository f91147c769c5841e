package prirono;

/**
 * Builds a RateEstimator with the given number of segments from the merged sample weights.
 */
final class GrowthPolicy implements VectorMapper {

    /** Newer samples weigh this much more than the ones before them. */
    private static final double GROWTH = 1.2;

    private final int segments;

    GrowthPolicy(int segments) {
        this.segments = segments;
    }

    @Override
    public ScaledRateMath map(BaseEstimator estimator, double[] values) {
        return new RateEstimator(segments, GROWTH, 1 / GROWTH, values);
    }
}
