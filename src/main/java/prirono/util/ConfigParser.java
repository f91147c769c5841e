package prirono.util;

import prirono.AddressMatcher;
import prirono.HostPort;
import prirono.EndPoint;
import prirono.IpAddress2;
import prirono.IpRangeSet;
import prirono.Logger;
import prirono.Url;
import prirono.collect.util.HashMap;
import prirono.collect.util.KeyedStore;
import prirono.util.xml.AttributeHolder;

/**
 * Config file parser routines.
 *
 * Parser routine names starting with "parse" only parses the data format, while
 * the routine names with "read" assumes an AttributeHolder and also adds
 * location information to some exceptions. Routine names starting with "get"
 * read from a KeyedStore.
 */
public final class ConfigParser {

    /**
     * Parses an optionally negative decimal integer and multiplies it by
     * <code>scale</code>. Returns 0 if the value contains anything else.
     */
    private static long parseScaledInt(AttributeHolder node, int scale, String key, String value) {
        // Empty input or a lone "-" yields 0, the same result as a non-numeric value.
        int sign = 1;
        long ret = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (i == 0 && (c == '-')) {
                sign = -sign;
            } else if (Character.isDigit(c)) {
                // Overflow is not detected; very long digit strings wrap around.
                ret = ret * 10 + Character.digit(c, 10);
            } else {
                return 0;
            }
        }
        // Example: "15" with scale 1000 gives 15000; "-2" gives -2000.
        ret = ret * scale * sign;
        // Each successful parse logs the equivalent duration string at level 12.
        Logger.logLevel(node.getAttributeNode(key).describe() + " '" + value
                + "' should now be '" + DurationFormatter.formatDuration(ret) + "'",
                12, "ParseMisc");
        return ret;
    }

    public static AddressMatcher readHandle(AttributeHolder node, String key) throws ChainedException {
        String s = node.getAttribute(key);
        try {
            // A parse error is rethrown with the attribute's location attached.
            return IpRangeSet.parse(s);
        } catch (ChainedException e) {
            throw e.withSource(node.getAttributeNode(key));
        }
    }

    public static Url parseUrlOr(String urlStr, Url def) {
        if (urlStr != null) {
            try {
                // On any parse failure the default is kept.
                def = new Url(urlStr);
            } catch (ChainedException is) {
                // Could not parse, keep default
            }
        }
        return def;
    }

    public static EndPoint readEndpoint(AttributeHolder atts, String key) throws ChainedException {
        String hoststr = atts.getAttribute(key);
        // A missing attribute fails here instead of being parsed.
        if (hoststr == null) {
            throw new ChainedException(atts, key, "Value is null for an octoipp");
        }
        try {
            return parseEndpoint(hoststr);
        } catch (ChainedException ue) {
            throw ue.withSource(atts.getAttributeNode(key));
        }
    }

    public static int parseLocatorValue(String text) throws ChainedException {
        IpAddress2 loc = new IpAddress2(text);
        return loc.asInt();
    }

    /**
     * Parses a host string into an address and a port.
     */
    private static EndPoint parseEndpoint(String hoststr) throws ChainedException {
        HostPort params = new HostPort(hoststr);
        return new EndPoint(new IpAddress2(params.getHost()), params.getPort());
    }

    /**
     * Parses a host string, or returns the default if it is null or cannot be
     * parsed.
     */
    public static EndPoint parseEndpointOr(String hoststr, EndPoint def) {
        if (hoststr != null) {
            try {
                // Catches every Exception, including runtime ones, and keeps def.
                def = parseEndpoint(hoststr);
            } catch (Exception e) {
                // Could not parse, keep default
            }
        }
        return def;
    }

    /**
     * Return a long with the duration of a time attribute. A plain decimal
     * integer is multiplied by <code>factor</code>; any other value is parsed
     * as a time string.
     */
    public static long readTime(int factor, AttributeHolder node, String key) throws ChainedException {
        String timeStr = readStringRequired(node, key);
        // Allow scaled int values 
        long tmpTime = parseScaledInt(node, factor, key, timeStr);
        long tp = 0;
        // Not a scaled int, parse as time string
        if (tmpTime != 0) {
            tp = tmpTime;
        } else {
            try {
                tp = NumberParser.parseTime(timeStr);
            } catch (ChainedException iae) {
                // The cause is replaced by a new exception that keeps its message and adds the
                // node and key.
                throw new ChainedException(node, key, "Invalid time format: " + iae.getMessage());
            }
        }
        return tp;
    }

    /**
     * Parse and return a boolean value, or return the default if the string
     * is neither "true" nor "false".
     */
    public static boolean parseBoolOr(String bool, boolean def) {
        if (bool != null) {
            // Matching is exact and case-sensitive, so "True" keeps the default.
            if (bool.equals("true")) {
                def = true;
            } else if (bool.equals("false")) {
                def = false;
            }
        }
        return def;
    }

    /**
     * Return the attribute value, or the default if the node is null or the
     * attribute is missing.
     */
    public static String readStringOr(final AttributeHolder node, String key, String def) {
        if (node != null) {
            def = node.getAttributeOrDefault(key, def);
        }
        return def;
    }

    /**
     * Return a map of the key-value entries in the string, separated by
     * <code>sep</code>. Parse errors are logged and give an empty map.
     */
    public static HashMap parseMap(String entries, char sep, boolean trim) {
        HashMap ret = new HashMap();
        // A null string gives an empty map; each parsed element is a key/value pair, with the key
        // at index 0.
        if (entries != null) {
            Object[] arr;
            try {
                arr = (Object[]) new ArrayParser(new KeyValueParser(), sep).lookup(entries);
            } catch (ChainedException iae) {
                Logger.logFull(iae, "When parsing", 138, "ParseMisc");
                return ret;
            }
            for (int i = 0; i < arr.length; i++) {
                String[] fields = (String[]) arr[i];
                if (trim) {
                    ret.put(fields[0].toString().trim(), fields[1].toString().trim());
                } else {
                    ret.put(fields[0].toString(), fields[1].toString());
                }
            }
        }
        return ret;
    }

    /**
     * Return a map of the key-value entries in the string, with keys and
     * values trimmed.
     */
    public static HashMap parseMapDefault(String entries, char sep) {
        return parseMap(entries, sep, true);
    }

    /**
     * Return an Integer object from an attribute. If the read fails this throws
     * an exception.
     */
    public static int readInt(AttributeHolder node, String key) throws ChainedException {
        String value = node.getAttribute(key);
        int n = 0;
        try {
            n = parseInt(value);
        } catch (ChainedException iae) {
            throw iae.withSource(node.getAttributeNode(key));
        }
        return n;
    }

    /**
     * Return the int value of this attribute if it exists, or the
     * default-value given as argument. If the read fails this throws an
     * exception.
     */
    public static int readIntChecked(AttributeHolder node, String key, int def) throws ChainedException {
        // A present but unparsable value throws; only an absent attribute yields def.
        if (node.hasAttribute(key)) {
            return readInt(node, key);
        }
        return def;

    }

    /**
     * Parse an int value, throwing an exception naming the value if that fails.
     */
    public static int parseInt(String str) throws ChainedException {
        try {
            return NumberParser.parseInt(str);
        } catch (ChainedException nfe) {
            throw new ChainedException("Bad integer '" + str + "': " + nfe.getMessage());
        }
    }

    /**
     * Return an int value given by the argument and if that fails return the
     * default argument.
     *
     * @param def The default value if the parse fails.
     */
    public static int parseIntOr(String intval, int def) {
        int val = def;
        if (intval != null) {
            try {
                val = parseInt(intval);
            } catch (ChainedException e) {
            // Do nothing
            }
        }
        return val;
    }

    /**
     * Return an Integer object from an attribute location given by key. If key
     * does not exist return a default value given as an argument.
     *
     * @param key This is a key into a config file. The default return value is
     * specified by the <b>def</b> argument.
     */
    public static int readIntOr(AttributeHolder node, String key, int def) {
        if (node != null) {
            // A null default lets a missing attribute keep def; a bad value is logged and def is
            // kept.
            String val = node.getAttributeOrDefault(key, null);
            if (val != null) {
                try {
                    def = parseInt(val);
                } catch (ChainedException is) {
                    logAttributeError(node, key, is);
                }
            }
        }
        return def;
    }

    /**
     * Returns true if <code>value</code> is "true" and false if it is "false".
     * Any other value, including null, throws an exception.
     */
    public static boolean parseBoolean(String value) throws ChainedException {
        // A null value is reported in the message as "null".
        if (value == null) {
            throw new ChainedException("Boolean value must be true or false, not " + value);
        } else if (value.equals("true")) {
            return true;
        } else if (value.equals("false")) {
            return false;
        } else {
            throw new ChainedException("Boolean value must be true or false, not " + value);
        }
    }

    /**
     * Return a long value given by the argument and if that fails return the
     * default argument.
     *
     * @param def The default value if the parse fails.
     */
    public static long parseLongOr(String str, long def) {
        if (str != null) {
            try {
                def = parseLong(str);
            } catch (ChainedException nfe) {
            /* keep default */ }
        }
        return def;
    }

    /**
     * Return a long value from the given attribute or the default value if the
     * value doesn't exist, or if the parse fails.
     *
     * @param key This is the string attribute.
     * @param def The default long value to be used if the key is null or does
     * not exist.
     */
    public static long readLongOr(final AttributeHolder node, String key, long def) {
        if (node != null) {
            String str = node.getAttributeOrDefault(key, null);
            if (str != null) {
                try {
                    def = parseLong(str);
                } catch (ChainedException is) {
                    logAttributeError(node, key, is);
                }
            }
        }
        return def;
    }

    private static void logAttributeError(AttributeHolder node,
            String key, Throwable e) {
        NamedSource attr = node.getAttributeNode(key);
        // With no attribute node, the message names only the key.
        Logger.logFull((attr == null
                ? "attribute " : attr.describe() + " at attribute ")
                + key + ": "
                + e.getClass().getName() + "@ " + e.getMessage(),
                null, 138, "ParseMisc");
    }

    /**
     * Return a long value from the given attribute or the default value if the
     * entry doesn't exist or if conversion fails.
     */
    public static long readLongWithDefault(final AttributeHolder node, final String key, long def) {
        if (node != null) {
            String val = node.getAttributeOrDefault(key, null);
            if (val != null) {
                def = parseLongOr(val, def);
            }
        }
        return def;
    }

    /**
     * Return a long value from the given store or the default value if the
     * entry doesn't exist or if conversion fails.
     */
    public static long getLongOr(final KeyedStore config, final String key, long def) {
        if (config != null) {
            Object tmpVal = config.get(key);
            if (tmpVal != null) {
                // A Number is taken directly; any other value must be a String, or the cast throws
                // ClassCastException.
                if (tmpVal instanceof Number) {
                    def = ((Number) tmpVal).longValue();
                } else {
                    def = parseLongOr((String) tmpVal, def);
                }
            }
        }
        return def;
    }

    /**
     * Parse an unsigned decimal long; values above the signed range wrap
     * around. Throws an exception if the string is not a valid unsigned long.
     */
    public static long parseUnsignedLong(String str) throws ChainedException {
        // The largest unsigned 64-bit value. Longer strings are rejected by length; strings of
        // equal length are compared digit by digit.
        final String bound = "18446744073709551615";
        if (!(str.length() != 0 && str.length() <= bound.length())) {
            throw new ChainedException("Not an unsigned long: " + str);
        }
        if (str.length() == bound.length()) {
            // check that each character is <= the corresponding
            // character in the largest unsigned long
            for (int i = 0; i < str.length(); i++) {
                // The first differing character decides; example: "18446744073709551616" is
                // rejected at its last digit.
                int cmp = str.charAt(i) - bound.charAt(i);
                if (cmp > 0) {
                    throw new ChainedException("Not an unsigned long: " + str);
                } else if (cmp < 0) {
                    break;
                }
            }
        }
        // The first character must be a digit, so a sign is rejected.
        int first = str.charAt(0);

        if (Character.isDigit((char) first)) {
            first -= '0';
            int i = 0;
            long ret = first;
            for (;;) {
                i++;
                if (i >= str.length()) {
                    return ret;
                }
                char next = str.charAt(i);
                if (Character.isDigit(next)) {
                    // Values above Long.MAX_VALUE wrap to negative; "18446744073709551615" returns
                    // -1.
                    ret = 10 * ret + (next - '0');
                } else {
                    break;
                }
            }
        }
        throw new ChainedException("Not an unsigned long: " + str);
    }

    /**
     * Parse a long value. The number may be given as a base 32 encoded number
     * prepended with 0Z, or as a normal number.
     */
    public static long parseLong(String str) throws ChainedException {
        try {
            // Only the "0Z"/"0z" prefix selects base 32; the rest of the string is decoded without
            // it.
            if (str.startsWith("0Z") || str.startsWith("0z")) {
                return Base32Parser.parseBase32(str.substring(2));
            }
            return NumberParser.parseLong(str);
        } catch (ChainedException nfe) {
            throw new ChainedException("Bad long '" + str + "': " + nfe.getMessage());
        }
    }

    /**
     * Read the attribute assumed to hold an encoded string and return the
     * byte-array representation.
     *
     * @param node This is the attribute store which can be accessed by a key.
     * @param key This is the string attribute in node assumed to contain the
     * string.
     * @return The decoded bytes from the attribute string.
     */
    public static byte[] readBytes(AttributeHolder node, String key) throws ChainedException {
        String str = node.getAttribute(key);
        try {
            return StringCodec.decode(str);
        } catch (ChainedException ue) {
            throw ue.withSource(node.getAttributeNode(key));
        }
    }

    /**
     * Return the attribute value for the key, or throw an exception if it is
     * missing.
     *
     * @param node This is the attribut store which can be accessed by a key.
     * @param key This is the string key to where the attribute is found.
     * @return The value indexed by the key.
     */
    public static String readStringRequired(final AttributeHolder node, String key) throws ChainedException {
        String val = node.getAttribute(key);
        if (val == null) {
            throw new ChainedException(node, key, "Missing '" + key + "' attribute");
        }
        return val;
    }

    /**
     * Read an address attribute, or return the default if it is missing.
     */
    public static IpAddress2 readAddressOr(AttributeHolder node, String key, IpAddress2 def) throws ChainedException {
        String str = node.getAttributeOrDefault(key, null);
        if (str != null) {
            try {
                def = new IpAddress2(str);
            } catch (ChainedException ue) {
                // Attaches the attribute position to the parse error.
                throw ue.withSource(node.getAttributeNode(key));
            }
        }
        return def;
    }

    /**
     * Read an address attribute.
     */
    public static IpAddress2 readAddress(AttributeHolder node, String key) throws ChainedException {
        try {
            return new IpAddress2(node.getAttribute(key));
        } catch (ChainedException ue) {
            throw ue.withSource(node.getAttributeNode(key));
        }
    }

    /**
     * Return the value of the given key or the default value if a mapping for
     * the key (that is not null) doesn't exist.
     */
    public static String getStringOr(KeyedStore conf, String key, String val) {
        if (conf != null) {
            // A non-String value throws ClassCastException.
            String tmpString = (String) conf.get(key);
            if (tmpString != null) {
                val = tmpString;
            }
        }
        return val;
    }

    /**
     * Return the value of the given key or the default value if a mapping for
     * the key (that is not null) doesn't exist.
     */
    public static int getIntOr(KeyedStore conf, String key, int val) {
        if (conf != null) {
            Object o = conf.get(key);
            if (o != null) {
                if (o instanceof Number) {
                    // Non-int numbers are narrowed by intValue(), so a long keeps only its low 32
                    // bits.
                    val = ((Number) o).intValue();
                } else {
                    val = parseIntOr((String) o, val);
                }
            }
        }
        return val;
    }

    /**
     * Return the boolean value of the given key or the default value if a
     * mapping for the key (that is not null) doesn't exist.
     */
    public static boolean getBoolOr(KeyedStore conf, String key, boolean def) {
        if (conf != null) {
            String tmpVal = (String) conf.get(key);
            // A missing key gives null, which keeps def.
            def = parseBoolOr(tmpVal, def);
        }
        return def;
    }

    /**
     * Return a boolean value from the given attribute or the default value if
     * the value doesn't exist, or if the parse fails.
     *
     * @param key This is the string attribute.
     * @param def The default boolean value to be used if the key is null or
     * does not exist.
     */
    public static boolean readBoolOr(final AttributeHolder node, String key, boolean def) {
        if (node != null) {
            String str = node.getAttributeOrDefault(key, null);
            if (str != null) {
                try {
                    def = parseBoolean(str);
                } catch (ChainedException is) {
                    logAttributeError(node, key, is);
                }
            }
        }
        return def;
    }

    /**
     * Return a boolean value from the given attribute or the default value if
     * the value doesn't exist. A value that fails the parsing throws an
     * exception.
     *
     * @param key This is the string attribute.
     * @param def The default boolean value to be used if the key does not
     * exist.
     */
    public static boolean readBoolRequired(final AttributeHolder node, String key, boolean def) throws ChainedException {
        // Unlike readBoolOr, node must not be null and a bad value throws.
        String str = node.getAttributeOrDefault(key, null);
        if (str != null) {
            try {
                def = parseBoolean(str);
            } catch (ChainedException is) {
                throw is.withSource(node.getAttributeNode(key));
            }
        }
        return def;
    }
}
