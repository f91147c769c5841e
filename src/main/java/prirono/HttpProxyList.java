package prirono;

import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

/**
 * The HTTP proxy rules of one examined proxy: a single entry for that proxy.
 */
final class HttpProxyList implements ConfigSource {
    private final ProtocolConstants2[] entries;

    HttpProxyList(final XmlNode node, final EndPoint proxy, final boolean firstFlag, final boolean secondFlag) {
        entries = new ProtocolConstants2[] { new ProtocolOptions(node, proxy, firstFlag, secondFlag) };
    }

    @Override
    public ProtocolConstants2[] getEntries() {
        return entries;
    }

    @Override
    public XmlElement toXml() {
        return entries[0].getConfig();
    }
}
