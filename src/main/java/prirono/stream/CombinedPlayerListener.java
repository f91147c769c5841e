/*
 * Gathers the six player listener interfaces into one type, so a single object can receive player,
 * stream info, configuration, metadata and time callbacks, plus raw XML elements through
 * handleXml.
 */
package prirono.stream;

import prirono.osa2.listeners.MultiStreamInfoListener;
import prirono.osa2.listeners.StreamConfigurationListener;
import prirono.osa2.listeners.StreamInfoListener;
import prirono.osa2.listeners.StreamPlayerListener;
import prirono.osa2.listeners.TimeInfoListener;
import prirono.osa2.listeners.UMetaDataListener;
import prirono.util.xml.XmlElement;

public interface CombinedPlayerListener extends StreamPlayerListener, MultiStreamInfoListener, StreamConfigurationListener, UMetaDataListener, TimeInfoListener, StreamInfoListener {
	public boolean handleXml(String name, XmlElement root);
}
