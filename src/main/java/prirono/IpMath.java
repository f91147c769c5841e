package prirono;

/**
 * IPv4 addresses and masks held as int.
 */
public final class IpMath {

    /**
     * Dotted form, high byte first: 0x0a010203 gives "10.1.2.3".
     */
    public static String format(int ip) {
        return (ip >>> 24) + "." + (ip >>> 16 & 0xff) + "." + (ip >>> 8 & 0xff) + "." + (ip & 0xff);
    }

    /**
     * The mask of a prefix of the given length, from 0 to 32: 24 gives 0xffffff00.
     */
    public static int maskForBits(int bits) {
        // A shift by 32 would leave -1 unchanged, so 0 bits is handled apart.
        return bits == 0 ? 0 : -1 << (32 - bits);
    }
}
