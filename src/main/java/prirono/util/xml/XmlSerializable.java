package prirono.util.xml;

/**
 * Settings that can be saved as an XML node.
 */
public interface XmlSerializable {

  XmlNode toXml();
}
