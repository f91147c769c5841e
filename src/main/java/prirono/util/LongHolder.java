package prirono.util;

/**
 * Holds one long that its owner reads as a time, e.g. the time that a delivery is scheduled at.
 */
public final class LongHolder {

    private final long value;

    public LongHolder(long value) {
        this.value = value;
    }

    public long currentTime() {
        return value;
    }
}
