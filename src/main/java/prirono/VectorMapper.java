/*
 * Maps an estimator and its values to a ScaledRateMath.
 */
package prirono;

public interface VectorMapper {
	prirono.ScaledRateMath map(BaseEstimator estimator,double[] values);
}
