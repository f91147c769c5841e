package prirono.util;

/**
 * Parses numbers from configuration text, reporting bad input as ParseException.
 */
public final class Numbers {

    /**
     * Parses a decimal int; surrounding white space is ignored.
     */
    public static int parseInt(String text) throws ParseException {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new ParseException("Not a number: " + text);
        }
    }

    /**
     * Parses a dotted IPv4 address such as "10.1.2.3" into the int 0x0a010203.
     */
    public static int parseIp(String text) throws ParseException {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new ParseException("Not an IPv4 address: " + text);
        }
        int ip = 0;
        for (int i = 0; i < 4; i++) {
            int part = parseInt(parts[i]);
            if (part < 0 || part > 255) {
                throw new ParseException("Not an IPv4 address: " + text);
            }
            ip = (ip << 8) | part;
        }
        return ip;
    }
}
