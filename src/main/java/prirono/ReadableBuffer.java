package prirono;

/**
 * One reading of a counter: its value with the lowest and highest values seen.
 */
public final class ReadableBuffer extends Sized2 {
    public final long min;
    public final long max;
    public final long value;

    public ReadableBuffer(long flags, long min, long max, long value) {
        super(flags);
        this.min = min;
        this.max = max;
        this.value = value;
    }

    @Override
    public String toString() {
        return value + " [" + min + ".." + max + "]";
    }
}
