package prirono.util.xml;

import prirono.collect.util.HashMap;
import prirono.collect.util.PooledLinkedList;

/**
 * What the parser reads from a whole document: the attributes of the &lt;?xml ...?&gt;
 * declaration, the DOCTYPE and the top level nodes.
 */
final class ParsedDocument {
  /** Attributes of the XML declaration, such as version and encoding */
  final HashMap attributes = new HashMap();
  String doctypeName;
  /** External id of the DOCTYPE; null if it has none */
  DocType doctype;
  PooledLinkedList nodes;
}
