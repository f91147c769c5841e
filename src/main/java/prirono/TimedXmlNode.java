/*
 * Holds an XML node together with the earliest and latest times given for it.
 */
package prirono;

import prirono.util.xml.XmlNode;

public final class TimedXmlNode
{
	public final XmlNode	   node;
	public final long					   earliest, latest;

	TimedXmlNode(XmlNode node, long t1, long t2)
	{
		this.node=node;
		this.earliest=Math.min(t1,t2); this.latest=t2;
	}
}
