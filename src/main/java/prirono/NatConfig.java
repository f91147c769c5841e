/*
 * Translates global NAT addresses to local ones, using a table read from an optional natconfig
 * child of the configuration. Each entry's global and local values are parsed as full endpoints
 * where possible, and as bare IP addresses otherwise. mapAddress tries the whole endpoint first
 * and then its address alone; mapHost tries only the address. Without a table, both return their
 * argument unchanged.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;

/** The class to perform translations from global NATed IPs to local IP addresses.
 * 
 *
 */
public final class NatConfig {
  public
  NatConfig(XmlElement config) throws ChainedException {
    XmlElement element = 
      config.childOrDefault("natconfig", (XmlElement) null);
    if (element == null)
      mappings = null;
    else {
      mappings = new HashMap();
      for (IIterator it = element.childList().iterator(); it.hasNext2();) {
        XmlElement entry = (XmlElement)it.next();
        // Each child is checked as an entry element before its attributes are read.
        entry.expectName("entry");
        try {
          mappings.put(
                parseAddress(entry.getAttribute("global")),
                parseAddress(entry.getAttribute("local")));
        } catch (ChainedException e) {
          // Parse errors are tagged with the failing entry element, then rethrown.
          e.withSourceIfAbsent(entry);
          throw e;
        }
      }
    }
  }
  
  public
  EndPoint mapAddress(EndPoint endpoint) {
    EndPoint result;
    if (mappings != null) {
      result = (EndPoint)mappings.get(endpoint);
      if (result != null)
        endpoint = result;
      else {
        // An address-only entry keeps the original port; for example, an entry global to local
        // turns global:80 into local:80.
        IpAddress2 globalAddress = (IpAddress2)mappings.get(endpoint.getAddress());
        if (globalAddress != null)
          endpoint = new EndPoint(globalAddress, endpoint.getPort());
      }
    }
    return endpoint;
  }
  
  private Object parseAddress(String addressStr)
    throws ChainedException
  {
    Object result;
    try {
      result = new EndPoint(addressStr);
    } catch (ChainedException e) {
      // A value that is not an endpoint is retried as an IP address; a failure there propagates.
      result = new IpAddress2(addressStr);
    } 
    return result;
  }
  
  public
  NatConfig() {
    mappings = null;
  }
  
  public
  IpAddress2 mapHost(IpAddress2 addr) {
    IpAddress2 result;
    if (mappings != null) {
      result = (IpAddress2)mappings.get(addr);
      if (result != null)
        addr = result;
    }
    return addr;
  }

  /** The mapping table from global to local addresses. */
  private final HashMap mappings;
}
