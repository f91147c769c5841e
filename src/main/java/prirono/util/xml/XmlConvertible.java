package prirono.util.xml;

/**
 * Something that has an XML form.
 */
public interface XmlConvertible {

  XmlNode toXml();
}
