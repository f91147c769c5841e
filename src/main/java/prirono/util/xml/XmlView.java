package prirono.util.xml;

import prirono.collect.util.CollectionConstants;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;

/**
 * Read access to an XML element: its name, text, attributes and children.
 */
public interface XmlView {

  String name();

  /** The text of a text node, null for an element. */
  String text();

  boolean hasAttribute(String attrName);

  String getAttributeOrDefault(String name, String defaultValue);

  MapCollection attributes();

  IMapIterator attributeIterator();

  IIterator childIterator();

  CollectionConstants childList();
}
