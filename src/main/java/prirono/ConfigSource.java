/*
 * Supplies configuration entries as an array and renders itself as an XmlElement.
 */
package prirono;

import prirono.util.xml.XmlElement;

public interface ConfigSource {
    ProtocolConstants2[] getEntries();

    XmlElement toXml ();
}
