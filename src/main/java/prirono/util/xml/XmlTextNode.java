/*
 * Holds a run of character data as an element named "<pcdata>", created with an empty attribute
 * map and child list and located at the given source if there is one.
 */
package prirono.util.xml;

import prirono.collect.util.HashMap;
import prirono.collect.util.PooledLinkedList;
import prirono.util.NamedSource;

public final class XmlTextNode extends XmlNode {

	public XmlTextNode(NamedSource source, String text2) {
		super("<pcdata>",new HashMap(),new PooledLinkedList(),source == null ? null : source.getSource());
		text = text2;
	}

	public String text;
	@Override
	public String text() {
		return text;
	}
}
