package prirono.util.xml;

/**
 * An object whose state is given by an XML node.
 */
public interface XmlObject {

  XmlNode toXml();
}
