package prirono.util.xml;

import prirono.Assert;
import prirono.collect.util.BaseIterator;
import prirono.collect.util.BaseMap;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.collect.util.CollectionConstants;
import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.IndexedList;
import prirono.collect.util.MMapIterator;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.ChainedException;
import prirono.util.CompositeLocation;
import prirono.util.NamedSource;
import prirono.util.SourceLocation2;

/**
 * An XML element with attributes and children.  Ordinary XmlNodes cannot have names starting with "&lt;";
 * such names are reported by a logged assertion.
 */
public class XmlNode extends XmlElement implements NamedSource, AttributeHolder, XmlView {
  /** See {@link #getChildList} */
  private IndexedList children;

  private BaseMap attributes;

  private String name;

  private SourceLocation2 location;

  /** @param children May be null */
  public XmlNode(String name, BaseMap attributes, IndexedList children) {
    this(name, attributes, children, null);
  }

  /** Constructor that intern()'s the name String. */
  public XmlNode(String name) {
    this(name, null, null, null);
  }

  /** @param children May be null. intern()s the name String. */
  public XmlNode(String name, BaseMap attributes, IndexedList children, NamedSource location) {
    this.children = children==null ? new PooledLinkedList() : children;
    this.attributes = attributes==null ? (BaseMap)new HashMap(4) : attributes;
    this.name = name.intern();
    // Only the SourceLocation2 of the given NamedSource is kept.
    this.location = location==null ? null : location.getSource();

    if (name.startsWith("<") && getClass()==XmlNode.class) {
      Assert.logAssertion(false, "An ordinary XML node cannot have the name "+name+":\n"+location);
    }
  }

  /** Constructor that intern()'s the name String. */
  public XmlNode(String name, BaseMap attributes) {
    this(name, attributes, null, null);
  }

  /**
   * Creates a new node, with all attributes and (if 'deep' is set) transitive children of 'elem'.
   */
  public static XmlNode copyNode(XmlElement elem, boolean deep) {
    return copyNode(elem, deep, null, true);
  }

  /**
   * Creates a new node, with all attributes and (if 'deep' is set) transitive children of 'elem'.
   * @param keepLocation If set, the {@link prirono.util.SourceLocation2} of each copied node
   * is combined with the specified 'location'; otherwise only 'location' is used.
   */
  public static XmlNode copyNode(XmlElement elem, boolean deep, SourceLocation2 location, boolean keepLocation) {
    XmlNode result = null;
    if (elem != null) {
      IndexedList newKids;
      if (deep) {
        Collection kids = elem.childList();
        newKids = new CircularArrayList(kids.size());
        for(IIterator it = kids.iterator(); it.hasNext2();) {
          newKids.add(copyNode((XmlElement)it.next(), true, location, keepLocation));
        }
      } else {
        newKids = new CircularArrayList(elem.childList());
      }
      String text = elem.text();
      SourceLocation2 newSource = CompositeLocation.combine(location, keepLocation ? elem.getSource() : null);
      result = text == null
        ? new XmlNode(elem.name(), new HashMap(elem.attributes()), newKids, newSource)
        : new XmlTextNode(newSource, text);
    }
    return result;
  }

  /** Returns the list of the children of this node. */
  public final IndexedList getChildList() {
    return children;
  }

  /** This creates an intern()'ed String name. */
  public XmlNode(String name, BaseMap attributes, SourceLocation2 location) {
    this(name, attributes, null, location);
  }

  public final XmlNode attach(String reference, XmlNode newChild) {
    return (XmlNode)super.childOrDefault(reference, newChild);
  }

  /**
   * Sets the element's attribute with the specified name from the specified value.
   * Returns this to allow chaining.
   */
  public final XmlNode setAttribute(String name, String value) {
    Assert.requireNonNull(name);
    Assert.requireNonNull(value);
    attributes.put(name, value);
    return this;
  }

  @Override
  public final boolean hasAttribute(String attrName) {
    return attributes.get(attrName) != null;
  }

  /**
   * Returns the node's attribute with the given name, or 'defaultValue' if such an attribute does
   * not exist.
   */
  @Override
  public final String getAttributeOrDefault(String name, String defaultValue) {
    Object result = attributes.get(name);
    return result instanceof String ? (String)result : defaultValue;
  }

  /** Returns a view of the node's attributes. */
  @Override
  public MapCollection attributes() {
    return attributeStore();
  }

  /** Returns the original {@link BaseMap} used internally to store the attributes. */
  public final BaseMap attributeStore() {
    return attributes;
  }

  /** Returns iterator of attributes. */
  @Override
  public IMapIterator attributeIterator() {
    return attributeEntries();
  }

  /** Returns iterator of attributes. */
  public final MMapIterator attributeEntries() {
    return attributes.iterator();
  }

  public final XmlNode getChild(String reference) throws ChainedException {
    return (XmlNode)super.child(reference);
  }

  /** Returns iterator of children. */
  @Override
  public IIterator childIterator() {
    return childIterator2();
  }

  /** Returns iterator of children. */
  public final BaseIterator childIterator2() {
    return children.baseIterator();
  }

  /** Returns collection view of children. */
  @Override
  public CollectionConstants childList() {
    return getChildList();
  }

  public final String removeAttribute(String attrName) {
    return (String)attributes.remove(attrName);
  }

  public final XmlNode setName(String name) {
    this.name = name.intern();
    return this;
  }

  public final XmlNode addChildren(Collection kids) {
    children.addAll(kids);
    return this;
  }

  public final XmlNode putAttributes(MapCollection attrs) {
    attributes.putAll(attrs);
    return this;
  }

  public final XmlNode addChild(XmlElement child) {
    Assert.checkAssertion(child != null);
    children.add(child);
    return this;
  }

  /** Returns the name of the node. */
  @Override
  public final String name() {
    return name;
  }

  /** Returns null. */
  @Override
  public String text() {
    return null;
  }

  /** Returns the source location derived from the 'location' parameter of the node's constructor. */
  @Override
  public final SourceLocation2 getSource() {
    return location;
  }
}
