package prirono.util.xml;

import prirono.util.ChainedException;
import prirono.util.NamedSource;

/**
 * Element with string attributes.
 */
public interface AttributeHolder {
  /** Returns the value of the attribute; throws {@link ChainedException} on failure. */
  String getAttribute(String attrName) throws ChainedException;

  NamedSource getAttributeNode(String attrName);

  boolean hasAttribute(String attrName);

  /** Returns the value
   * of the attribute, or <i>defaultValue</i> if none. */
  String getAttributeOrDefault(String name, String defaultValue);
}
