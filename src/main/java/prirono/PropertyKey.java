/*
 * Typed attribute keys for configuration elements: each constant carries a name and an id whose
 * bits drive how ConfigElement compares, checks, copies and serializes the attribute. Every key
 * adds itself to a static registry when constructed, and values() caches an array snapshot of that
 * registry. The base versions accept any element, accept only String values, and read a required
 * string attribute.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.AttributeHolder;

public class PropertyKey {
  /**
   * Cached result of values(); it is null until first requested and is reset whenever a key is
   * constructed.
   */
  private static     PropertyKey[] values;
  /**
   * Declared before the constants so that it is initialized first: Java runs static initializers
   * in text order, and each constant's constructor adds to it.
   */
  private static final CircularArrayList              registry =
                                                                   new CircularArrayList();
  /**
   * 67 = 0x43: type 0x40 keeps it out of the XML attributes, and bit 0 keeps it out of equals.
   */
  public static final PropertyKey SERVER_ID             =
                                                            new PropertyKey("*SERVERID*",
                                                                            67);
  public static final PropertyKey LOCATION              =
                                                            new TypeMatcher("*LOCATION*",
                                                                            71);
  /**
   * 10 = 0x0A: type 0x08, so compatible elements must agree on priority.
   */
  public static final PropertyKey   PRIORITY            =
                                                            new IntegerOption("priority",
                                                                              10);
  public static final PropertyKey   PNET                =
                                                            new ProxyAwareAddress("pnet",
                                                                                  39);
  public static final PropertyKey   FILTER              =
                                                            new HttpMessageType("filter",
                                                                                148);
  public static final PropertyKey AUTHORIZATION         =
                                                            new PacketTypeFilter("authorization",
                                                                                 146);
  public static final PropertyKey   PARAMS_SERVER       =
                                                            new MatchingProtocol("paramsServer",
                                                                                 20);
  public static final PropertyKey   PARAMS_CLIENT       =
                                                            new MatchingProtocol("paramsClient",
                                                                                 18);
  public static final PropertyKey   SYMMETRIC           =
                                                            new JrPacketFilter("symmetric",
                                                                               22);
  public static final PropertyKey   ALLOW_EMPTY_POST    =
                                                            new ConnectionTypeFilter("allowEmptyPost",
                                                                                     18);
  public static final PropertyKey DEBUG                 =
                                                            new BooleanParam("DEBUG",
                                                                             14);
  public static final PropertyKey   IN_SOCKET_CORE      =
                                                            new VqAddressFilter("inSocketCore",
                                                                                34);
  public final String               name;
  public final int                  id;

  public boolean appliesTo(ConfigElement destination) {
    return true;
  }

  public static PropertyKey[] values() {
    // Built once from the registry; the constructor's assertion that values is still null checks
    // that no key is created after this snapshot exists.
    PropertyKey[] result = values;
    if (result == null) {
      result = new PropertyKey[registry.size()];
      registry.keys(result);
      values = result;
    }
    return result;
  }

  public boolean isValidValue(Object value) {
    return value instanceof String;
  }


  PropertyKey(String  name,
              int     id) {
    this.name = name;
    this.id = id;
    // exactly one of the type bits 0x08, 0x10, 0x20 and 0x40 must be set
    int propertyType = id & 0x78;
    // For example, with 148 = 0x94, id & 0x78 is 0x10, which passes.
    Assert.logAssertion(propertyType == 64 || propertyType == 8 ||
                   propertyType == 16 || propertyType == 32);
    // At least one of bits 0x02 and 0x04 must also be set; 67 = 0x43 passes through 0x02.
    Assert.logAssertion((id & 6) != 0);
    Assert.logAssertion(values == null);
    registry.add(this);
    values = null;
  }

  public final String toString() {
    return "address property '" + name + "'";
  }

  public final String toText(Object o) {
    // Any value is written as its toString text.
    return o.toString();
  }

  public Object read(AttributeHolder from) throws ChainedException {
    // The string is interned, so equal values read from different places share one instance.
    return ConfigParser.readStringRequired(from, this.name).intern();
  }
}
