/*
 * Configuration source holding one ProtocolOptions per child node of an XML element, or no entries
 * when no element is given. toXml returns the configuration of the first entry that has one, or
 * null if none does.
 */
package prirono;

import prirono.collect.util.IIterator;
import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;
import prirono.util.xml.XmlNode;

public final class ConnectionList implements ConfigSource {
    private final ProtocolConstants2[] entries;

    ConnectionList(final XmlElement element) throws ChainedException {
        if (element == null) {
            entries = new ProtocolConstants2[0];
        } else {
            // The array is sized to the child list and filled in iteration order, so entry i comes
            // from child i.
            entries = new ProtocolConstants2[element.childList().size()];
            final IIterator iterator = element.childList().iterator();
            int i = 0;
            while (iterator.hasNext2()) {
                final XmlNode node = (XmlNode) iterator.next();
                entries[i] = new ProtocolOptions(node, true);
                ++i;
            }
        }
    }

    @Override
    public XmlElement toXml() {
        XmlElement xml;
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].getConfig() != null) {
                xml = entries[i].getConfig();
                return xml;
            }
        }
        xml = null;
        return xml;
    }

    ConnectionList() {
        entries = new ProtocolConstants2[0];
    }

    @Override
    public ProtocolConstants2[] getEntries() {
        // The internal array itself is returned, so callers share it with this list.
        return entries;
    }
}
