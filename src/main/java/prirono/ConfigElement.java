/*
 * Base for a configuration element in a tree of parents and children, whose attributes map
 * PropertyKey objects to values and which also acts as a one-element AddressList. Bits of each
 * key's id decide how the key is treated: bit 0 keeps it out of equals, 0x08 marks keys that must
 * match in isCompatibleWith, 0x10 and 0x20 make that check fail outright, 0x20 selects keys for
 * copyAttributesTo, and 0x40 keeps keys out of toXml2. Security, TLS use and connection method are
 * found by walking to the parent or, at the top, to the children. The text forms come from
 * appendPath, which toString and toText reuse.
 */
package prirono;

import prirono.collect.util.BaseMap;
import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;
import prirono.collect.util.ObjectComparator;
import prirono.util.CharArray;
import prirono.util.MessageReason;
import prirono.util.NamedSource;
import prirono.util.SourceLocation2;
import prirono.util.TextOutput;
import prirono.util.xml.XmlConvertible;
import prirono.util.xml.XmlNode;

public abstract class ConfigElement extends AddressList implements XmlConvertible,
                                                       NamedSource {
  protected ConfigElement(MapCollection attributes) {
    // A null map becomes MapCollection.EMPTY2, so attributes is never null for the methods below.
    this.attributes = attributes == null ? MapCollection.EMPTY2 : attributes;
  }

  public static final ObjectComparator FACTORY = new ByPriorityComparator();
  public final MapCollection                attributes;

  /**
   * Must return true only for objects that can be cast to ConfigElement, because equals casts
   * right after calling it.
   */
  protected abstract boolean matches(Object o);

  public final boolean equals(Object o) {
    if (this == o) return true;
    if (!matches(o)) return false;
    ConfigElement that = (ConfigElement)o;
    for (IMapIterator i2 = attributes.mapIterator_2();
         i2.hasNext2();) {
      // Values are checked in one direction: each counted key of this element must equal the
      // other's value, and the second loop only checks that the other has no counted key this one
      // lacks. SERVER_ID (67) and LOCATION (71) have bit 0 set and are skipped, while PRIORITY
      // (10) is counted.
      PropertyKey k = (PropertyKey)i2.next();
      // properties with the lowest bit set take no part in equality
      if ((k.id & 1) != 0) {
        continue;
      }
      Object m = i2.currentValue();
      if (!m.equals(that.getAttribute(k))) {
        return false;
      }
    }
    for (IMapIterator i2 = that.attributes.mapIterator_2();
         i2.hasNext2();) {
      PropertyKey k = (PropertyKey)i2.next();
      if ((k.id & 1) != 0) continue;
      if (attributes.containsKey(k)) continue;
      return false;
    }
    return true;
  }

  public abstract ConfigElement getParent();

  public final ConfigElement getRoot() {
    ConfigElement r = this;
    // Climbs the parent links to the topmost element; if that element has children, the result
    // comes from the first child's getRoot instead.
    for (ConfigElement p; (p = r.getParent()) != null; r = p) {
    }
    ConfigElement[] ch = r.getChildren();
    if (ch != null && ch.length != 0) return ch[0].getRoot();
    
    return r;
  }

  public final boolean isCompatibleWith(ConfigElement that) {
    for (IMapIterator i1 = attributes
         .mapIterator_2(); i1.hasNext2();) {
      PropertyKey k1 = (PropertyKey)i1.next();
      // A key with 0x20 on this side, such as PNET (39 = 0x27), makes the elements incompatible
      // whatever its value.
      if ((k1.id & 0x20) != 0) {
        return false;
      }
      // Only keys with bit 0x08, such as PRIORITY (10 = 0x0A), have to match; all other keys are
      // ignored.
      if ((k1.id & 0x08) == 0) {
        continue;
      }
      Object m = i1.currentValue();
      if (!m.equals(that.getAttribute(k1))) {
        return false;
      }
    }
    for (IMapIterator i2 = that.attributes
         .mapIterator_2(); i2.hasNext2();) {
      PropertyKey k2 = (PropertyKey)i2.next();
      // On the other side, bit 0x10 rules compatibility out, as with PARAMS_SERVER (20 = 0x14),
      // and 0x08 keys there must also be present here.
      if ((k2.id & 0x10) != 0) {
        return false;
      }
      if ((k2.id & 0x08) == 0) {
        continue;
      }
      if (attributes.containsKey(k2)) continue;
      return false;
    }
    return true;
  }

  public abstract int hashCode();

  public ConfigElement[] getChildren() {
    return null;
  }

  public boolean usesTls() {
    // A child asks its parent; only an element without a parent looks at its children, and one
    // with neither reports false.
    ConfigElement s = getParent();
    if (s != null) return s.usesTls();
    ConfigElement[] c = getChildren();
    if (c == null) return false;
    for (int i = 0; i < c.length; i++) {
      if (c[i].usesTls()) return true;
    }
    return false;
  }

  public EndPoint getSecurity() {
    ConfigElement root = getRoot();
    // The root answers EndPoint.ANY_V4 and every other element defers to the root; getAddress
    // relies on this.
    return root == this ? EndPoint.ANY_V4 : root.getSecurity();
  }

  public final String describe() {
    // Prefers the server id, then the source location, and falls back to the toString text.
    Object id = getAttribute(PropertyKey.SERVER_ID);
    NamedSource source = (NamedSource)getAttribute(PropertyKey
                                                   .LOCATION);
    if (id != null) {
      String s = id.toString();
      return source != null ? s + " at " + source.describe() :
          s + " as " + this;
    } else {
      return source != null ? source.describe() : "Anonymous " + this;
    }
  }

  protected abstract XmlNode createXml(HashMap att);

  public final XmlNode toXml2() {
    HashMap att = new HashMap();
    for (IMapIterator i = attributes
         .mapIterator_2(); i.hasNext2();) {
      PropertyKey k = (PropertyKey)i.next();
      // Keys with 0x40, such as SERVER_ID and LOCATION, are left out; the others go in under their
      // name with their text form.
      if ((k.id & 0x40) != 0) 
        continue;
      att.put(k.name, k.toText(i.currentValue()));
    }
    return createXml(att);
  }

  public abstract int getDepth();

  public final SourceLocation2 getSource() {
    NamedSource source = (NamedSource)getAttribute(PropertyKey
                                                   .LOCATION);
    if (source != null) {
      return source.getSource();
    } else {
      // Without a location, a MessageReason is built from the server id or, when there is none,
      // from the class.
      Object id = getAttribute(PropertyKey.SERVER_ID);
      if (id == null) id = getClass();
      return new MessageReason(id.toString());
    }
  }

  public final XmlNode toXml() {
    // An element with a server id uses the inherited AddressList XML form; otherwise its own
    // attributes are written.
    return attributes.containsKey(PropertyKey.SERVER_ID) ?
        super.toXml() : toXml2();
  }

  public abstract ConfigElement resolve(NormalizingRule ref);

  public void writeXml(ConfigElement base, XmlNode toXml) {
    toXml.addChild(this.toXml2());
  }

  /**
   * As an address list the element holds only itself; setAddresses likewise fills slot 0 of an
   * array that the caller must size to at least one.
   */
  public final ConfigElement[] getAddresses() {
    return new ConfigElement[] { this };
  }

  public final int size() {
    return 1;
  }

  protected final void copyAttributesTo(BaseMap target) {
    for (IMapIterator i = attributes
         .mapIterator_2(); i.hasNext2();) {
      PropertyKey k = (PropertyKey)i.next();
      // Only keys with the 0x20 bit are copied, such as PNET (39) and IN_SOCKET_CORE (34), each
      // written under its name as text.
      if ((k.id & 0x20) == 0) {
        continue;
      }
      Object v = i.currentValue();
      target.put(k.name,
                 k.toText(v));
    }
  }

  public final String toText() {
    return this.toString();
  }

  public final String getServerIdOrDefault() {
    String id = (String)attributes
        .get(PropertyKey.SERVER_ID);
    // Without a server id, the text of the address from getSecurity is used.
    return id == null ? String.valueOf(getAddress()) : id;
  }

  public final IpAddress2 getAddress() {
    return getSecurity().getAddress();
  }

  public final AddressSequence getKind() {
    return new SingleSourceInfo(this);
  }

  public final AddressList mapEach(Visitor visitor) {
    AddressList result = visitor.visit(this);
    // A visitor may return null, which becomes AddressList.EMPTY.
    return result == null ? AddressList.EMPTY : result;
  }

  public final void setAddresses(ConfigElement[] addresses) {
    addresses[0] = this;
  }

  public final Object getAttribute(PropertyKey key) {
    return attributes.get(key);
  }

  public int getConnectionMethod() {
    int result = 0;
    ConfigElement s = getParent();
    // Flags come from the parent or, at the top, are ORed over all children, so children reporting
    // 1 and 2 give 3; a top element with no children fails the assertion.
    if (s != null) {
      result = s.getConnectionMethod();
    } else {
      ConfigElement[] c = getChildren();
      if (c == null) {
        Assert.checkAssertion(false, "getUnderlyingConnectionMethod: " + String.valueOf(getClass()));
      }
      for (int i = 0; i < c.length; i++) {
        result = c[i].getConnectionMethod() | result;
      }
    }
    return result;
  }

  public final TextOutput appendPath(TextOutput out) {
    // out must be an AbstractTextAppender for this cast; when a server id is set, it is appended
    // after a slash.
    copyTo((prirono.util.AbstractTextAppender) out);
    String id = getServerId();
    if (id != null) {
      out.appendChar('/').append(id);
    }
    return out;
  }

  public final String getServerId() {
    return (String)attributes
        .get(PropertyKey.SERVER_ID);
  }

  public final String toString() {
    return appendPath(new CharArray()).toString();
  }

}
