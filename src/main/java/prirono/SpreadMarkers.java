package prirono;

public final class SpreadMarkers {
    /**
     * The spread recorded for a server that gave no time: larger than any measured spread, and
     * small enough that scaling it by 3/2 cannot overflow.
     */
    public static Integer unreachable() {
        return Integer.valueOf(Integer.MAX_VALUE / 3);
    }
}
