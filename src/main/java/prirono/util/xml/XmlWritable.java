package prirono.util.xml;

/**
 * Something that can write itself as an XML node, and so gives one for a node list.
 */
public interface XmlWritable extends XmlNodeSource {

  XmlNode toXml();

  @Override
  default XmlNode toNode() {
    return toXml();
  }
}
