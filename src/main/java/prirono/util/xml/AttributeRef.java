/*
 * Identifies one named attribute of an element for messages: its location is the element's own,
 * and its description adds the attribute name to the element's.
 */
package prirono.util.xml;

import prirono.util.NamedSource;
import prirono.util.SourceLocation2;

public class AttributeRef implements NamedSource {
			AttributeRef(XmlElement parent, String attributeName) {
				node=parent;
				name=attributeName;
			}
			final XmlElement node;
			private final String name;
			@Override
			public SourceLocation2 getSource() {
				return node.getSource();
			}

			@Override
			public String describe() {
				return XmlElement.describeNode(node,name);
			}
		}
