/*
 * Builds, once at class load, two lookups over the five predefined XML entities: byName maps name
 * to Character, and byChar maps Character back to name.
 */
package prirono.util.xml;

import prirono.collect.util.ListMap;
import prirono.collect.util.MapCollection;
import prirono.util.CharsetUtil;

/** This module contains just the definition of all character entities defined by XML. */
public final class XmlEntities {

  public static final MapCollection byName;

  public static final MapCollection byChar;

  static {
    ListMap names = new ListMap();
    ListMap chars = new ListMap();
    // Each item is the character followed by its name, so "<lt" yields '<' and "lt".
    String entitiesl = "<lt,>gt,&amp,'apos,\"quot";
    for (String entityl : CharsetUtil.split(entitiesl,',',false)) {
      Character entity = entityl.charAt(0);
      String name = entityl.substring(1).intern();
      names.put(name, entity);
      chars.put(entity, name);
    }
    byName = names;
    byChar = chars;
  }

}
