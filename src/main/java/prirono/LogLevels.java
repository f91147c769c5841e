package prirono;

public final class LogLevels {
    /** The counter slot of a level: its low seven bits, without the flags. */
    public static int slotOf(int level) {
        return level & 0x7f;
    }
}
