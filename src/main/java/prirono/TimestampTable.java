/*
 * Per-index minimum and maximum long values for a CounterSystem, sized to its universe size and
 * regrown to the current universe size when a larger index arrives. setValue pins or clears a slot
 * and updateRange widens it.
 */
package prirono;

public final class TimestampTable {
	private final void ensureCapacity(final int i) {
		// Growth goes to the universe's current size, not a multiple; an index beyond even that is
		// logged as an assertion.
		if (i >= this.minValues.length) {
			final long[] lmin2 = new long[this.universe.counterSet.getUniverseSize()];
			final long[] lmax2 = new long[this.universe.counterSet.getUniverseSize()];
			if (i >= lmin2.length) {
				Assert.logAssertion(false, "Idx was " + i + " while universe is " + this.universe.counterSet.describe());
			}
			System.arraycopy(this.minValues, 0, lmin2, 0, this.minValues.length);
			System.arraycopy(this.maxValues, 0, lmax2, 0, this.maxValues.length);
			this.minValues = lmin2;
			this.maxValues = lmax2;
			if (i >= this.minValues.length) {
				Assert.logAssertion(false, "idx " + i + " lmin " + this.minValues.length);
			}
		}
	}

	public TimestampTable(final CounterSystem universe) {
		super();
		this.universe = universe;
		// New slots hold 0 in both arrays, so updateRange on an unset slot keeps 0 in the range;
		// e.g. updateRange(i, 5) gives 0..5 unless setValue ran first.
		this.minValues = new long[this.universe.counterSet.getUniverseSize()];
		this.maxValues = new long[this.universe.counterSet.getUniverseSize()];
	}

	public void setValue(final int idx, final long value) {
		this.ensureCapacity(idx);
		// Long.MIN_VALUE clears the slot to an empty range, min Long.MAX_VALUE and max
		// Long.MIN_VALUE, so the next updateRange(i, 7) gives 7..7.
		if (value == Long.MIN_VALUE) {
			this.minValues[idx] = Long.MAX_VALUE;
			this.maxValues[idx] = Long.MIN_VALUE;
		} else {
			this.maxValues[idx] = value;
			this.minValues[idx] = value;
		}
	}

	/**
	 * Only widens: updateRange(i, 3) on 5..9 gives 3..9.
	 */
	final void updateRange(final int idx, final long value) {
		this.ensureCapacity(idx);
		this.minValues[idx] = Math.min(this.minValues[idx], value);
		this.maxValues[idx] = Math.max(this.maxValues[idx], value);
	}

	private CounterSystem universe;

	/**
	 * Kept the same length as maxValues by ensureCapacity.
	 */
	long[] minValues;

	long[] maxValues;
}
