/*
 * Formatting helpers for logging. They detect a prirono server response, map a level number to a
 * name, prefix each message with a bracketed facility and level column, dump system information
 * and build the default log server URL.
 */
package prirono;

import prirono.jvm.Diagnostics;
import prirono.collect.util.HashMap;
import prirono.util.BitOps;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;

public final class LogFormat {

    /**
     * Used to end each rule bar line and to trim the last separator after the closing bar.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    private static final CharArray spaceBar = new CharArray(" ");
    private static final CharArray ruleBar;

    /**
     * True if the id header is present. Otherwise it is true if the Server header, or failing that
     * the trailer, starts with "prirono" in any case.
     */
    public static boolean isPrironoResponse(HttpResponseHeader hdr) {
        boolean ok = true;
        if (hdr.getHeader(HeaderNames.PRIRONO_ID) == null) {
            String server = hdr.getHeader(HeaderName.SERVER);
            if (server == null || !server.toLowerCase().startsWith("prirono")) {
                server = hdr.getTrailer();
                if (server == null || !server.toLowerCase().startsWith("prirono"))
                    ok = false;
            }
        }
        return ok;
    }

    /**
     * Only the low seven bits select the name, so 0x85 (133) also gives ERROR. Unknown values
     * report the full original level: 0x87 gives UNDEFINED(135).
     */
    public static String levelName(int level) {
        String name;
        switch (level & 0x7f) {
            case 5:
                name = "ERROR";
                break;
            case 10:
                name = "WARNING";
                break;
            case 12:
                name = "PROBLEM";
                break;
            case 15:
                name = "INFO";
                break;
            case 20:
                name = "DEBUG";
                break;
            case 100:
                name = "UNIMPORTANT";
                break;
            default:
                name = "UNDEFINED(" + level + ")";
                break;
        }
        return name;
    }

    /**
     * Builds a prefix from the facility and level and puts it at the start of output, also passing
     * it with every newline to replaceChar. The transformer may rewrite the prefix after each part
     * is added.
     */
    public static void formatLogEntry(Transformer transformer, CharArray output,
                                      String facility, String level, int flags) {
        CharArray structure = new CharArray(29);
        structure.appendChar('[');
        if (facility != null)
            structure.append(facility);
        transformer.transform(structure);
        // The facility is padded to 10 columns after the bracket. For example, "[http" (length 5)
        // gets 6 spaces, which makes the length 11.
        structure.appendRepeated(' ', Math.max(0, 10 - (structure.length() - 1)));
        if (level != null)
            structure.append(level);
        transformer.transform(structure);
        // The level is padded so that the text after the bracket reaches 15 columns. Continuing
        // the example, "INFO" brings the length to 15 and one space is added, giving "[http
        // INFO ]  ".
        structure.appendRepeated(' ', Math.max(0, 15 - (structure.length() - 1)));
        structure.append("]  ");
        // Flag 0x10000 first turns every newline into a space, so the next replaceChar finds none
        // and only the leading prefix remains.
        if ((0x10000 & flags) != 0)
            output.replaceChar('\n', spaceBar);
        output.replaceChar('\n', structure);
        output.insertBuffer(0, structure);
        // Flag 0x800 frames the message between two rule bars. A newline is added before the
        // closing bar if one is missing, and the closing bar's last line separator is removed.
        if ((flags & 0x800) != 0) {
            output.insertBuffer(0, ruleBar);
            if (output.lastChar() != '\n')
                output.appendChar('\n');
            output.appendBuffer(ruleBar);
            output.removeLast(lineSeparator.length());
        }
    }

    /**
     * Lists the system properties, passing the named keys to formatProperties as its third
     * argument, followed by the JVM vendor and version and the JVM input arguments.
     */
    public static String systemInfo() {
        CharArray buffer = new CharArray();
        buffer.append("System properties:\n");
        buffer.append(CharsetUtil.formatProperties(System.getProperties(), true, "java.io.tmpdir,line.separator,user.name,user.dir,user.home"));
        buffer.append("JDK build: ").append(Diagnostics.getVendorAndVersion()).appendChar2('\n');
        buffer.append("JVM args: ").append(Diagnostics.getInputArguments());
        return buffer.toString();
    }

    public static final int lowNibble(int value) {
        return 0xf & BitOps.reverseBitsWidth(value, 32);
    }

    /**
     * Wraps the single default log server in a one-element array.
     */
    public static Url[] getLogServers(HostResolver2 resolver) {
        return new Url[]{
            getLogServer(resolver)
        };
    }

    /**
     * Takes the first address the resolver returns for "log" with port 80, and serves it over http
     * with the path /log/normal/.
     */
    public static Url getLogServer(HostResolver2 resolver) {
        ParsedUri path = new ParsedUri("/log/normal/", new HashMap());
        HostPort host = resolver.getServerAddress("log", 80, false).get(0);
        return new Url("http", host, path);
    }

    static {
        // ruleBar starts as one line of 17 asterisks and a line separator. Appending it to itself
        // twice gives four identical lines.
        ruleBar = new CharArray(72);
        ruleBar.appendRepeated('*', 17).append(lineSeparator);
        ruleBar.appendBuffer(ruleBar);
        ruleBar.appendBuffer(ruleBar);
    }
}
