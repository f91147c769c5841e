package prirono;

import prirono.util.ParseException;
import prirono.util.xml.XmlNode;

/**
 * Reads the UDP payload size that a probe reply's client info asks for.
 */
final class ClientInfoReader {

    private ClientInfoReader() {
    }

    /** The udpPayload attribute, capped at 1464 as ProtocolOptions caps it. */
    static int read(XmlNode clientInfo) throws ParseException {
        String value = clientInfo.getAttributeOrDefault("udpPayload", null);
        if (value == null)
            throw new ParseException("clientInfo without udpPayload");
        try {
            return Math.min(1464, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            throw new ParseException("Bad udpPayload " + value);
        }
    }
}
