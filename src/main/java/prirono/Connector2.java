/*
 * Factory contract that builds a stoppable component from a sync component and settings, and
 * exposes its XML configuration.
 */
package prirono;

import prirono.syncexec2.Stoppable;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.xml.XmlElement;

public interface Connector2 {
    Stoppable createComponent(SyncTSComponent component, ComponentSettings endpoint);

    XmlElement getConfig();
}
