package prirono.util.xml;

/**
 * Something that can write itself as an XML node.
 */
public interface XmlWritable {

  XmlNode toXml();
}
