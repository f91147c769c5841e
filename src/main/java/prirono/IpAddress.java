/*
 * Converts IP addresses between text, byte arrays and ints, and resolves host names. Parsing text
 * gives 4 bytes for dotted-decimal or v4-mapped IPv6 input and 16 bytes otherwise, and toText
 * turns such arrays back into text. readInt and intToBytes convert between big-endian bytes and
 * ints. Resolution goes through one resolver that is created lazily and shared under a monitor.
 */
package prirono;

import java.net.UnknownHostException;

import prirono.platform.Platform;
import prirono.util.ArraySort;
import prirono.util.ChainedException;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.ConfigParser;
import prirono.util.JenkinsHasher;

/**
 * A class for parsing, formatting and resolving IPv4/IPv6 addresses.
 */
public class IpAddress implements IpConstants {
    /**
     * Both start null; getResolver fills them on first use, and callers always get cachedResolver.
     */
    private static HostResolver defaultResolver = null;
    private static HostResolver cachedResolver = null;
    private static final Monitor lock = Monitor.create("IP");

    /**
     * Accepts "localhost" in any case, bracketed IPv6, IPv6 with a dotted IPv4 tail, and
     * dotted-decimal. Any colon selects the IPv6 path. Malformed input throws ChainedException.
     */
    public static byte[] parseAddress(String address) throws ChainedException {
        if (address.equalsIgnoreCase("localhost")) {
            return IpAddress2.LOOPBACK_V4.bytes;
        }

        // Brackets are stripped only when both are present, so "[::1]" is parsed as "::1".
        if (address.startsWith("[") && address.endsWith("]")) {
            address = address.substring(1, address.length() - 1);
        }

        int lastColon = address.lastIndexOf(':');

        if (lastColon >= 0) {
            /*
             * If a period follows the last colon, interpret the tail as an
             * IPv4 address and substitute it with the two IPv6 groups
             */
            if (address.indexOf('.') > lastColon) {
                byte[] ipV4=parseAddress(address.substring(lastColon+1));

                int ipV4AsInt = bytesToInt(ipV4);
                address = address.substring(0,lastColon+1) +
                     Integer.toHexString(ipV4AsInt >>> 16)+":"+
                     Integer.toHexString(ipV4AsInt & 0xFFFF);
            }

            // "::" alone is the all-zero address. Otherwise one of the two leading colons is
            // dropped, so the elided run becomes a single empty part, as a "::" in the middle
            // does. A trailing "::" loses one colon in the same way.
            if (address.startsWith("::")) {
                if (address.length() == 2) {
                    return new byte[16];
                }

                address = address.substring(1);
            }
            else if (address.startsWith(":")) {
                throw new ChainedException(
                        "An IP address cannot start with colon");
            }
            else if (address.endsWith("::")) {
                address = address.substring(0, address.length() - 1);
            }
            else if (address.endsWith(":")) {
                throw new ChainedException(
                        "An IP address cannot end with a single colon");
            }

            String[] parts = CharsetUtil.split(address, (char)':', true);

            if (parts.length > 8) {
                throw new ChainedException("\"" + address + 
                    "\" has too many colons to be an IPv6 address");
            }

            byte[] result = new byte[16];
            // skipCount is the number of groups missing from parts, and the empty part takes them
            // all. Example: "1::2" splits into three parts, so skipCount is 5. The empty part
            // advances resultPos by (5+1)*2 = 12 bytes, which puts "1" in bytes 0-1 and "2" in
            // bytes 14-15.
            int skipCount = (8 - parts.length);
            int resultPos = 0;
            String currentPart = null;
            boolean seenEmpty = false;

            try {
                for (int j = 0; j < parts.length; j++) {
                    currentPart = parts[j];

                    if (currentPart.length() == 0) {
                        if (seenEmpty) {
                            throw new ChainedException("\"" + address +
                                "\" has more than one elided zero run");
                        }
                        seenEmpty = true;
                        resultPos += (skipCount + 1) * 2;
                        skipCount = 0;
                    }
                    else {
                        int i = Integer.parseInt(parts[j], 16);

                        // Integer.parseInt accepts a sign, so negative values and groups wider
                        // than four hex digits are both rejected here.
                        if (i < 0 || i > 0x0000FFFF) {
                            throw new ChainedException("\"" + currentPart + 
                                "\" has too many bits");
                        }

                        result[resultPos++] = (byte)(i >> 8);
                        result[resultPos++] = (byte)i;
                    }
                }
            }
            catch (NumberFormatException nfe) {
                throw new ChainedException("\"" + currentPart + 
                    "\" is not a valid hex number");
            }

            // With no empty part, skipCount stays at 8 - parts.length, so fewer than eight groups
            // without "::" is rejected.
            if (skipCount != 0) {
                throw new ChainedException(address + 
                    " is too short for an IPv6 address");
            }

            // A v4-mapped result is returned as 4 bytes.
            return unmapV4(result);
        }
        else {
            String[] bits = CharsetUtil.split(address, '.', true);

            // Exactly four components are required, each from 0 to 255; "10.0.0" fails this count
            // check.
            if (bits.length != 4) {
                throw new ChainedException('\n' +
                    "While parsing \"" + address + "\":" + '\n' +
                    "A dotted-decimal IP adress must have 4 components.");
            }

            byte[] r = new byte[4];

            for (int i = 0; i < 4; i++) {
                int b = ConfigParser.parseInt(bits[i]);

                if (b < 0 || b > 0xFF) {
                    throw new ChainedException('\n' +
                        "While parsing \"" + address + "\":" + '\n' +
                         "Dotted-decimal component '" + bits[i] + 
                         "' is not a byte");
                }

                r[i] = (byte)b;
            }

            return r;
        }
    }


    static HostResolver getResolver() {
        // Both creation and the read happen under the lock, so concurrent first callers all get
        // the same resolver.
        synchronized (lock) {
            if (cachedResolver == null) {
                if (defaultResolver == null) {
                    defaultResolver = new LiteralAwareResolver(Platform.get());
                }

                cachedResolver = defaultResolver;
            }

            return cachedResolver;
        }
    }


    /**
     * Converts the four bytes in <code>arr</code>, starting
     * at index <code>ndx</code> to an integer.
     */
    public static int readInt(byte[] arr, int ndx) {
        // Addition binds tighter than &, so each signed byte is lifted by 256 and then masked into
        // 0-255; for example, byte -1 becomes 255. Bytes are read big-endian, so {1,2,3,4} gives
        // 0x01020304.
        return ((arr[ndx + 0] + 256 & 0xFF) << 24) +
               ((arr[ndx + 1] + 256 & 0xFF) << 16) +
               ((arr[ndx + 2] + 256 & 0xFF) <<  8) +
                (arr[ndx + 3] + 256 & 0xFF);
    }


    /**
     * Converts four bytes to an integer, other lengths to
     * another integer which is the hash of these bytes.
     */
    public static int bytesToInt(byte[] arr) {
        // For 16-byte addresses the result is only a hash, so different addresses may give the
        // same value and it cannot be turned back into bytes.
        if (arr.length == 4) {
            return readInt(arr, 0);
        }
        else {
            JenkinsHasher hasher = new JenkinsHasher();

            hasher.addBytes(arr);

            return hasher.hash();
        }
    }


    /**
     * Returns the textual representation of the
     * IP address in <code>arr</code>.
     */
    public static String toText(byte[] arr) {
        // An array whose length is neither 4 nor 16 produces an empty string.
        CharArray buf = new CharArray(40);

        if (arr.length == 4) {
            buf.appendInteger(arr[0] & 0xFF).appendChar2('.').
                appendInteger(arr[1] & 0xFF).appendChar2('.').
                appendInteger(arr[2] & 0xFF).appendChar2('.').
                appendInteger(arr[3] & 0xFF);
        }
        else if (arr.length == 16) {
            int[] shorts = new int[8];

            for (int i = 0; i < 8; i++) {
                shorts[i] = ((arr[i * 2] & 0xFF) << 8) +
                        (arr[i * 2 + 1] & 0xFF);
            }

            // wroteTwoColons is true while inside the compressed run, and wrote2ndColon records
            // that the run has ended, so only the first run of at least two zero groups is folded.
            // The first and last groups are never folded: 1:0:0:0:0:0:0:1 prints as "1::1", and
            // the all-zero address prints as "0::0".
            boolean wroteTwoColons = false;
            boolean wrote2ndColon = false;

            for (int i = 0; i < 8; i++) {
                if (shorts[i] == 0 && i != 0 && i != 7) {
                    if (wroteTwoColons) {
                        continue;
                    }
                    else if (!wrote2ndColon && i != 7 && shorts[i + 1] == 0) {
                        buf.appendString("::");
                        wroteTwoColons = true;
                        continue;
                    }
                }

                // No colon is written when leaving the run, because the "::" already separates the
                // groups.
                if (wroteTwoColons) {
                    wrote2ndColon = true;
                    wroteTwoColons = false;
                }
                else if (i != 0) {
                    buf.appendChar2(':');
                }

                buf.appendString(Integer.toHexString(shorts[i]));
            }
        }

        return buf.toString();
    }



    /**
     * Ten zero bytes followed by 0xFF 0xFF: the prefix of an IPv4-mapped IPv6 address.
     */
    private static final byte[] v4MappedPrefix =
            new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte)0xFF,
                        (byte)0xFF};


    /**
     * Maps IPv6 addresses back to IPv4 if the leading 12 bytes
     * are <code>::FFFF</code>
     */
    static byte[] unmapV4(byte[] addr) {
        // Any other array is returned as the same instance.
        if (addr.length == 16 &&
                ArraySort.equalPrefix(addr, v4MappedPrefix, 12)) {
            byte[] ipV4 = new byte[4];
            System.arraycopy(addr, 12, ipV4, 0, 4);

            return ipV4;
        }

        return addr;
    }


    /**
     * Writes the four bytes of an integer to a byte array.
     */
    public static byte[] intToBytes(int ip) {
        // Big-endian, and the inverse of readInt(arr, 0).
        return new byte[]{ (byte)(ip >> 24 & 0xff),
                           (byte)(ip >> 16 & 0xff),
                           (byte)(ip >>  8 & 0xff),
                           (byte)(ip       & 0xff) };
    }


    /**
     * Returns the IP addresses corresponding to the given
     * host name.
     */
    public static IpAddress2[] resolve(String host)
            throws UnknownHostException {
        return getResolver().resolveHost(host);
    }

    /**
     * Returns an int mask in which the leftmost <code>bits</code>
     * bits are set.
     */
    public static int netmask(int bits) {
        // The shift is done in long so that 32 bits works. netmask(24) is 0xFFFFFF00 and
        // netmask(32) is -1, all ones. netmask(0) gives 0, because an int shift by 32 wraps to 0.
        return (int)((1L << bits) - 1) << (32 - bits);
    }


    /**
     * Checks if a string is a literal IPv4 or IPv6 address.
     */
    public static boolean isLiteral(String host) {
        return host.indexOf(':') >= 0 ||
            host.length() > 0 &&
            Character.isDigit(host.charAt(host.length() - 1)) &&
            host.indexOf('.') != -1;
    }

    public static String intToText(int ip) {
        return IpAddress.toText(IpAddress.intToBytes(ip));
    }
}
