/*
 * Launchable objects that report finished and active state and export themselves as an XmlNode.
 */
package prirono;

import prirono.syncexec2.Launchable;
import prirono.util.xml.XmlNode;

public interface XmlExportable extends Launchable
{
	boolean isFinished();
	boolean isActive();
	XmlNode toXml();
}
