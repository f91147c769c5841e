package prirono;

import prirono.syncexec2.SendState;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;

/**
 * Builds the send state for a component and endpoint, and exposes its configuration as XML.
 */
public interface Connector2 {
    SendState createComponent(SyncTSComponent component, ConnectionEndpoint2 endpoint);

    XmlElement getConfig();
}
