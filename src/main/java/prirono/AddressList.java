/*
 * Holds ConfigElement addresses; of, fromCollection and mapEach give EMPTY for none, the lone
 * ConfigElement (itself an AddressList) for one, and a PacketArray for more. toXmlNodes renders
 * the addresses as XML. It groups runs that share a server id under serveraddrs nodes and folds
 * endpoints that differ only by port through addUnique and sameEndpoint; toXml wraps that result.
 * sorted returns this when the addresses are already in order and a sorted PacketArray otherwise.
 */
package prirono;

import prirono.collect.util.BaseMap;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.IndexedList;
import prirono.collect.util.MapCollection;
import prirono.collect.util.ObjectComparator;
import prirono.util.ArraySort;
import prirono.util.CharArray;
import prirono.util.ChainedException;
import prirono.util.TextAppender;
import prirono.util.xml.XmlNode;

/**
* A (possibly empty) list of ConfigElement addresses.
*/
public abstract class AddressList
implements TextAppender
{
   /**
    * Adds xml to vb unless it can be merged into the first node of vb.
    */
   private void addUnique (IndexedList vb, XmlNode xml) {
      // Only the first node of vb is tried. sameEndpoint merges xml into it by rewriting that
      // node's attributes, so a true result means xml is already covered and is not added.
      if (vb.isEmpty() || !sameEndpoint((XmlNode) vb.getFirstKey(), xml)) {
         vb.add(xml);
      }
   }

   /**
    * Returns the addresses of this list.
    */
   public abstract ConfigElement[] getAddresses ();

   /**
    * Return true if this instance is the empty list.
    */
   public final boolean isEmpty2 () {
      // Identity test: a different list holding no addresses still returns false.
      return this == AddressList.EMPTY;
   }

   public abstract AddressSequence getKind ();

   public abstract int size ();

/**
* Checks that all addresses are TransportFactory instances.
* Throws a ChainedException if this is not the case.
*/
   public void checkPacketsOnly ()
      throws ChainedException
   {
      // The loop stops at the first address that is not a TransportFactory and passes that address
      // to the exception; an empty list passes.
      ConfigElement[] adrs = getAddresses();
      for ( int index = 0; index < adrs.length; index++ ) {
         if ( !(adrs[index] instanceof TransportFactory) ) {
            throw new ChainedException(adrs[index], "Only packet addresses are allowed here");
         }
      }
   }

   /**
    * An address without a server id goes straight into the result, while consecutive addresses
    * with the same id share one serveraddrs node. An id-less address resets lastId, so ids A, A,
    * null, A give two A groups with the id-less entry between them.
    */
   public final IndexedList toXmlNodes () {
      CircularArrayList res = new CircularArrayList();
      String lastId = null;
      XmlNode xml = null;
      for (ConfigElement addr : getAddresses()) {
         String id = addr.getServerId();
         XmlNode dscr = addr.toXml2();
         if (id == null) {
            addUnique(res, dscr);
            id = null;
         } else {
            if (!id.equals(lastId)) {
               xml = new XmlNode("serveraddrs");
               xml.setAttribute("id", id);
               res.add(xml);
            } else {
               id = lastId;
            }
            addUnique(xml.getChildList(), dscr);
         }
         lastId = id;
      }
      return res;
   }

   @Override
   public abstract boolean equals(Object obj);

   @Override
   public abstract int hashCode();

   public XmlNode toXml () {
      IndexedList kids = toXmlNodes();
      // One node is returned unwrapped; zero or several nodes go into an alternatives node with no
      // attributes.
      return kids.size() == 1 ? (XmlNode) kids.getFirstKey()
         : new XmlNode("alternatives", new HashMap(), kids);
   }

   private boolean sameEndpoint (XmlNode x, XmlNode y) {
      boolean same;
      if (x.name() == y.name()
          && x.getChildList().isEmpty() && y.getChildList().isEmpty())
      {
         String yIpPort = y.getAttributeOrDefault("ipp", (String) null);
         if (yIpPort == null) {
            same = false;
         } else {
            MapCollection yAtt = y.attributeStore();
            BaseMap w = x.attributeStore();
            String host;
            String port;
            if (x.hasAttribute("ipp")) {
               if (w.size() != yAtt.size()) {
                  return false;
               }
               String xHost = x.getAttributeOrDefault("ipp", (String) null);
               int xcolon = xHost.indexOf(':');
               host = xHost.substring(0, xcolon);
               port = xHost.substring(xcolon + 1);
            } else {
               if (w.size() != 1 + yAtt.size()) {
                  return false;
               }
               host = x.getAttributeOrDefault("ip", (String) null);
               port = x.getAttributeOrDefault("port", (String) null);
               if (host == null || port == null) {
                  return false;
               }
            }
            int ycolon = yIpPort.indexOf(':');
            if (host.equals(yIpPort.substring(0, ycolon))) {
               for (IMapIterator it = yAtt.mapIterator_2(); it.hasNext2(); ) {
                  String key = (String) it.next();
                  if (key.equals("ipp")) {
                     continue;
                  }
                  if (!it.currentValue().equals(w.get(key))) {
                     return false;
                  }
               }
               w.remove("ipp");
               w.put("ip", host);
               w.put("port", port + "," + yIpPort.substring(ycolon + 1));
               return true;
            }
            same = false;
         }
      } else {
         same = false;
      }
      return same;
   }

   /**
    * Each address is visited once and the addresses of every non-null result are appended in
    * order, so one address may expand into several or vanish. The combined list is normalised as
    * in of.
    */
   public AddressList mapEach (Visitor transformer) {
      AddressList gw;
      ConfigElement[] addrs = getAddresses();
      CircularArrayList c1 = new CircularArrayList(addrs.length);
      for (int i = 0; i < addrs.length; ++i) {
         AddressList res = transformer.visit(addrs[i]);
         if (res != null) {
            ConfigElement[] resAddrs = res.getAddresses();
            for (int j = 0; j < resAddrs.length; ++j) {
               c1.add(resAddrs[j]);
            }
         }
      }
      if (c1.isEmpty()) {
         gw = AddressList.EMPTY;
      } else if (c1.size() == 1) {
         gw = (ConfigElement) c1.getFirstKey();
      } else {
         ConfigElement[] transformed = new ConfigElement[c1.size()];
         c1.keys(transformed);
         gw = new PacketArray(transformed, null);
      }
      return gw;
   }

   public final AddressList sorted (ObjectComparator comparator) {
      AddressList rc = this;
      if (size() > 1) {
         ConfigElement[] as = getAddresses();
         for (int i = 1; i < as.length; ++i) {
            // A clone is sorted so that the array from getAddresses is not reordered in place; if
            // no adjacent pair is out of order, this is returned unchanged.
            if (comparator.compare(as[i - 1], as[i]) > 0) {
               as = (ConfigElement[]) as.clone();
               ArraySort.sort(comparator, as);
               rc = new PacketArray(as, null);
               break;
            }
         }
      }
      return rc;
   }

   public static AddressList of (ConfigElement[] addrs) {
      // Zero elements give EMPTY and one gives that element itself; otherwise the given array is
      // handed to PacketArray.
      return addrs.length <= 0 ? AddressList.EMPTY
                               : (addrs.length == 1 ? (AddressList) addrs[0] : new PacketArray(addrs, null));
   }

   public static AddressList fromCollection (Collection c) {
      return fromIterator(c.iterator());
   }

   @Override
   public String toString () {
      return copyTo(new CharArray()).toString();
   }

   public abstract void setAddresses (ConfigElement[] configElements);

   public final static AddressList EMPTY = new NoRoutes();

   /**
    * ConfigElements are tested first because each is itself an AddressList and must stay a single
    * entry. Other non-null items are flattened as AddressLists and nulls are skipped, so a
    * collection holding only nulls yields EMPTY through of.
    */
   private static AddressList fromIterator (IIterator it) {
      if (it.hasNext2()) {
         CircularArrayList c1 = new CircularArrayList(it.size2());
         do {
            Object next = it.next();
            if (next instanceof ConfigElement) {
               c1.add(next);
            } else if (next != null) {
               ConfigElement[] elems = ((AddressList) next).getAddresses();
               c1.addArrayBlock(elems);
            }
         } while (it.hasNext2());
         ConfigElement[] addrs = new ConfigElement[c1.size()];
         c1.keys(addrs);
         return of(addrs);
      } else {
         return AddressList.EMPTY;
      }
   }

}
