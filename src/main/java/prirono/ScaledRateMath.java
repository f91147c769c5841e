/*
 * Abstract base holding fixed-point tuning values, where scaleValue multiplies by the multiplier
 * field and keeps the upper 32 bits of the product.
 */
package prirono;

/**
 * Fixed-point helpers: values are scaled by a multiplier and shifted down by
 * 32 bits.
 */

public abstract class ScaledRateMath {

	protected int multiplier = 0x3FFF_FFCD;

	protected int bias = 1000;

	protected int margin = 300;

	protected int phase;

	protected int floor = -1 * 10000;

	/**
	 * 2^35 times 1000, divided by multiplier; the default multiplier, just under 2^30, gives
	 * 32000.
	 */
	final long getPeriod() {
		return 0x8_0000_0000L * 1000L / multiplier;
	}

	protected abstract void setLevel(int fillLevel);

	protected abstract void setRate(int multiplier);

	protected abstract double[] computeWeights(double dt);

	final int computeThreshold(int multiplier) {
		return scaleValue(multiplier) + bias + margin / 10;
	}

	protected static int multiplyShift(long a, int b) {
		return (int) ((((long) a) * b) >>> 32);
	}

	/**
	 * With the default multiplier this is about a quarter: 1000 scales to 249.
	 */
	protected final int scaleValue(int a) {
		return (int) ((((long) multiplier) * a) >>> 32);
	}

	protected final int computeLevel() {
		return floor + scaleValue(phase);
	}

	protected abstract boolean checkThreshold(int recordedDistance);

	protected abstract boolean isReady();

	protected abstract void adjust(final int signal, final int position, final int signal2);
}
