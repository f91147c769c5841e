package prirono.util.xml;

/**
 * Something that gives an XML node for a node list.
 */
public interface XmlNodeSource {

  XmlNode toNode();
}
