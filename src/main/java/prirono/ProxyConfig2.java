/*
 * Proxy routing configuration built either from a proxyConfig XML element or from rule objects,
 * with all fields final. It holds a no-proxy rule set, lists of HTTP and HTTPS rules, and a UDP
 * rule set, each queried by flag index through supports. routeFor climbs a config element to its
 * root and, for a TCP endpoint, tries the rule sets in a fixed order, returning the first
 * ConnectionOptions found. toXml serialises every rule set, and reload parses that XML back into a
 * new instance. toString gives a short summary of the TCP and UDP capabilities.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.PooledLinkedList;
import prirono.util.ChainedException;
import prirono.util.CharArray;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlElement;

public final class ProxyConfig2 extends ProxyConfig {
  private final long timestamp;
  public final XmlElement info;
  private final ProtocolConstants2 noProxyRules;
  private final ConfigSource httpRules;
  private final ConfigSource httpsRules;
  private final ProtocolConstants2 udpRules;
  /**
   * Computed once by hashKey at construction and returned unchanged by hashCode.
   */
  private final int hash;

  //-------------------------------------------------------

  @Override public int priority() {
    // A UDP max size of 0 falls back to 1272. For example, getMaxSize 1400 gives 1400.
    final int payload = this.udpRules.getMaxSize();
    if (payload == 0) {
      return 1272;
    } else {
      return payload;
    }
  }
  
  //-------------------------------------------------------
  
  @Override public boolean isProxied() {
    boolean proxied;
    // Determine if the path indicate a need for proxying traffic
    if (this.noProxyRules.isEnabled() || this.udpRules.isEnabled()) {
      return true;
    }
  
    for (final ProtocolConstants2 maxHeader : this.httpRules.getEntries()) {
      if (maxHeader.isEnabled()) {
        return true;
      }
    }
    for (final ProtocolConstants2 maxHeader2 : this.httpsRules.getEntries()) {
      if (maxHeader2.isEnabled()) {
        return true;
      }
    }
    proxied = false;
    return proxied;
  } 
  
  @Override public XmlNode toXml() {
    final PooledLinkedList subnodes = new PooledLinkedList();
    // info can be null, so it is added only when present. It goes first, so the XML constructor
    // finds it again as the info child.
    if (this.info != null) {
      subnodes.add(this.info); // preserve data source record
    }
    subnodes.add(ruleToXml(this.noProxyRules, "noProxy"));
    subnodes.add(rulesToXml(this.httpRules, "httpProxies"));
    subnodes.add(rulesToXml(this.httpsRules, "httpsProxies"));
    final XmlNode udpResult = ruleToXml(this.udpRules, "udpResult");
    subnodes.add(udpResult);
    // The UDP max size is stored as an extra udpPayload attribute on the udpResult node.
    udpResult.setAttribute("udpPayload", "" + this.udpRules.getMaxSize());
    return new XmlNode("proxyConfig", new HashMap(), subnodes);
  }

  //-------------------------------------------------------

  ProxyConfig2 reload() {
    ProxyConfig2 copy = this;
    try {
      // The config is round-tripped through its own XML, keeping the timestamp. On
      // ChainedException the error is logged and this instance is returned instead.
      copy = new ProxyConfig2(toXml(), this.timestamp);
    } catch (final ChainedException e) {                // fall back to existing
      Logger.logFull(e, "ProxyResult cannot partse its own XML representation", 
        5, "pe.PxRslt"); 
    }
    return copy;
  }
  
  //-------------------------------------------------------
  
  @Override public String toString() {
    // Flags 11 to 14 are the four UDP port cases used by findRuleForPort: 554, 5060, 6970 and any
    // other port.
    boolean tcp554 = this.udpRules.supports(11);
    boolean tcp5060 = this.udpRules.supports(12);
    boolean tcp6970 = this.udpRules.supports(13);
    boolean tcpOther = this.udpRules.supports(14);
    String string;
    // If no port is allowed the summary is udp? or udp-, depending on whether a max size is set.
    // If all four are allowed it is udp+. A mix lists each port, for example udp554+ udp5060-
    // udp6970- udpX+.
    if (!tcp554 && !tcp5060 && !tcp6970 && !tcpOther) {
      if (this.udpRules.getMaxSize() > 0) {
        string = " udp?";
      } else {
        string = " udp-";
      }
    } else if (tcp554 && tcp5060 && tcp6970 && tcpOther) {
      string = " udp+";
    } else {

      string = " udp554" + (tcp554 ? '+' : '-') + " udp5060"
        + (tcp5060 ? '+' : '-') + " udp6970" + (tcp6970 ? '+' : '-') + " udpX"
        + (tcpOther ? '+' : '-');
    }
    // The max size is appended unless the summary is udp- or the size is 1464. For example, 1272
    // adds udpMax(1272).
    if (string != " udp-" && this.udpRules.getMaxSize() != 1464) {
      string += " udpMax(" + this.udpRules.getMaxSize() + ")";
    }
    final CharArray tcpRule_l = new CharArray();
    // Flags 8, 9 and 10 are the direct cases for port 80, port 443 and other ports, as in
    // findPortRule. Only when all three are set does the TCP part collapse to tcp+.
    if (!this.noProxyRules.supports(10) || !this.noProxyRules.supports(9) || !this.noProxyRules.supports(8)) {
      boolean anyProxy_l = false;
      boolean usePlain_l = false;
      boolean usePlain_h = false;
      boolean anyProxy_h = false;
      // In the HTTPS list, flag 6 is the port-443 case and flag 7 the other-port case, as in
      // findUdpRule. An entry without flag 16 sets anyProxy and one with it sets usePlain; the _l
      // variables cover 443 and the _h variables cover other ports.
      for (int in = 0; in < this.httpsRules.getEntries().length; in++) {
        final ProtocolConstants2 entry = this.httpsRules.getEntries()[in];
        if (entry.supports(6)) {
          if (!entry.supports(16)) {
            anyProxy_l = true;
          } else {
            usePlain_l = true;
          }
        }
        if (entry.supports(7)) {
          if (!entry.supports(16)) {
            anyProxy_h = true;
          } else {
            usePlain_h = true;
          }
        }
      }
      if (this.noProxyRules.supports(8)) {
        tcpRule_l.appendText("tcp80+");
      } else {
        appendPortRule(tcpRule_l, 80, 3);
      }
      
      tcpRule_l.appendChar2(' ');
      // Direct access wins over the HTTPS list, and entries without flag 16 win over those with
      // it. Otherwise the best HTTP rule for the port is printed by appendPortRule.
      if (this.noProxyRules.supports(9)) {
        tcpRule_l.appendText("tcp443+");
      } else if (anyProxy_l) {
        tcpRule_l.appendText("tcp443p+");
      } else if (usePlain_l) {
        tcpRule_l.appendText("tcp443pa+");
      } else {
        appendPortRule(tcpRule_l, 443, 4);
      }

      tcpRule_l.appendChar2(' ');
      if (this.noProxyRules.supports(10)) {
        tcpRule_l.appendText("tcp8247+");
      } else if (anyProxy_h) {
        tcpRule_l.appendText("tcp8247p+");
      } else if (usePlain_h) {
        tcpRule_l.appendText("tcp8247pa+");
      } else {
        appendPortRule(tcpRule_l, 8247, 5);
      }
    } else {
      tcpRule_l.appendText("tcp+");
    }

    // The TCP part comes first, then the UDP part; for example "tcp+ udp+".
    return tcpRule_l.toString() + string;
  }

  //-------------------------------------------------------

  @Override public ConnectionOptions routeFor(final ConfigElement source) {
    return resolve(source);
  }

  @Override public final int hashCode() {
    return this.hash;
  }

  //-------------------------------------------------------

  @Override public boolean isDirect() {
    return this.udpRules.supports(11) || this.udpRules.supports(12)
      || this.udpRules.supports(13) || this.udpRules.supports(14);
  }

  //-------------------------------------------------------

  private ConnectionOptions findHttpRule(final EndPoint addr, final boolean allHops,
    final boolean onHost) {
    // Only rules whose flag 16 equals onHost are considered. When allHops is set, a rule must also
    // have flag 15.
    for (final ProtocolConstants2 rule : this.httpRules.getEntries()) {
      if (rule.supports(16) != onHost) {
        continue;
      }
      
      final boolean flag = rule.supports(15);
      if (!flag && allHops) {
        continue;
      }
      
      // Flags 0 to 2 and 3 to 5 give two capabilities each for port 80, port 443 and any other
      // port. A rule matches if either one holds; for example, port 443 checks flags 1 and 4.
      final boolean h1 = rule.supports(addr.getPort() == 80 ? 0
        : addr.getPort() == 443 ? 1 : 2);
      final boolean h2 = rule.supports(addr.getPort() == 80 ? 3
        : addr.getPort() == 443 ? 4 : 5);
      if (h1 || h2) {
        return new ConnectionOptions(false, h1, h2, flag, false,
          true, onHost, rule.getTransport());
      }
    }
    return null;
  }

  //-------------------------------------------------------

  private XmlNode ruleToXml(final ProtocolConstants2 rule, final String name) {
    final HashMap map = new HashMap();
    if (rule.getTransport() != null) {
      map.put("ipp", rule.getTransport().toString());
    }
    final CharArray active = new CharArray();
    // Every set flag from 0 to 16 is written by its PROTOCOL_NAMES entry into one comma-separated
    // trueValues attribute.
    for (int in = 0; in < 17; in++) {
      if (rule.supports(in)) {
        if (active.length() != 0) {
          active.appendChar2(',');
        }
        final String name_l = ProtocolConstants2.PROTOCOL_NAMES[in];
        active.appendText(name_l);
      }
    }
  
    map.put("trueValues", active.toString());
    return new XmlNode(name, map, new PooledLinkedList());
  }

  //-------------------------------------------------------

  private void appendPortRule(final CharArray tcpResult, final int port, final int off) {
    ProtocolFlags best_l = null;
    // The no-proxy set supplies an unproxied candidate. Each HTTP rule with the flag replaces the
    // best only when its flag bits are strictly larger, so ties keep the earlier candidate.
    if (this.noProxyRules.supports(off)) {
      best_l = new ProtocolFlags(port, false,
        this.noProxyRules.supports(15), false);
    }
    final ProtocolConstants2[] rules = this.httpRules.getEntries();
    for (int i = 0; i < rules.length; i++) {
      if (rules[i].supports(off)) {
        final ProtocolFlags sample = new ProtocolFlags(port, true,
          rules[i].supports(15),
          rules[i].supports(16));
        if (best_l == null || sample.getFlagBits() > best_l.getFlagBits()) {
          best_l = sample;
        }
      }
    }
      
    // With no candidate the text is http<port>-, for example http80-.
    tcpResult.appendText(best_l == null ? "http" + port + "-" : best_l.toString());
  }

  //-------------------------------------------------------

  private ConnectionOptions resolve(final ConfigElement pq) {
    boolean http80only = false;
    ConfigElement engine = pq;
    int services = 0;
    // Climb to the root element. Where an HttpAddress sits directly under a TcpEndpoint, its
    // nodelayMode bits 0x30 set http80only and services becomes 1, which enables the HTTP rule
    // lookups below.
    while (true) {
      final ConfigElement parent = engine.getParent();
      if (parent == null) {
        break;
      }
      if (engine instanceof HttpAddress && parent instanceof TcpEndpoint) {
        http80only = (((HttpAddress) engine).nodelayMode & 0x30) != 0;
        services = 1;
      }
      engine = parent;
    }
    ConnectionOptions match;
    final Object obj = engine.getAttribute(PropertyKey.PNET);
    // A root that carries the PNET attribute gets no route.
    if (obj != null) {
      match = null;
    } else if (engine instanceof TcpEndpoint) {
      final TcpEndpoint ff_l = (TcpEndpoint) engine;
      final EndPoint addr = ff_l.address;
      // direct connection allowed
      match = findPortRule(addr);
      // The TCP lookup order is: direct rule, no-proxy rule, HTTP rules not on host, HTTPS-list
      // rules not on host, HTTP rules on host, then HTTPS-list rules on host. The HTTP steps run
      // only when services is set.
      if (match != null) {
        return match;
      }
      if (services != 0) {
        ConnectionOptions r579r = findProxyRule(addr, http80only);
        if (r579r != null) {
          return r579r;
        }
      }
      if (services != 0) {
        ConnectionOptions r579r = findHttpRule(addr, http80only, false);
        if (r579r != null) {
          return r579r;
        }
      }
      match = findUdpRule(addr, false);
      // When findUdpRule found a match, control falls through to return it.
      if (match == null) {
        if (services != 0) {
          ConnectionOptions r579rh = findHttpRule(addr, http80only, true);
          if (r579rh != null) {
            return r579rh;
          }
        }
        return findUdpRule(addr, true);
      }
    } else if (engine instanceof UdpAddress) {
      final UdpAddress ff_l2 = (UdpAddress) engine;
      final EndPoint addr2 = ff_l2.address;
      ConnectionOptions r579 = findRuleForPort(addr2);
      match = r579;
    } else {
      // A root that is neither a TCP nor a UDP endpoint is handed to findRoute.
      match = findRoute(engine);
    }

    return match;
  }

  //-------------------------------------------------------

  ProxyConfig2(final EndPoint addr, final long timestamp2, final XmlNode node,
    final boolean firstFlag, final boolean secondFlag) {
    // Only the HTTP rule list is supplied; the other three sets take their defaults in the main
    // constructor.
    this(null, new HttpProxyList(node, addr, firstFlag, secondFlag), null, null, timestamp2);
  }

  //-------------------------------------------------------

  ProxyConfig2(final XmlElement n) throws ChainedException {
    // Configs parsed straight from XML use timestamp -1.
    this(n, -1l);
  }

  //-------------------------------------------------------

  private ProxyConfig2(final XmlElement n, final long timestamp2) throws ChainedException {
    // noProxy is read with child(), while the other three children use childOrDefault with a null
    // default before being wrapped.
    n.expectName("proxyConfig");
    this.info = n.childOrDefault("info", (XmlElement) null);
    this.noProxyRules = new ProtocolOptions(n.child("noProxy"), false);
    this.httpRules = new ConnectionList(n.childOrDefault("httpProxies", (XmlElement) null));
    this.httpsRules = new ConnectionList(n.childOrDefault("httpsProxies", (XmlElement) null));
    this.udpRules = 
      new ProtocolOptions(n.childOrDefault("udpResult", (XmlElement) null), 
      false);
    this.timestamp = timestamp2;
    this.hash = hashKey();
  }

  //-------------------------------------------------------

  private ConnectionOptions findPortRule(final EndPoint addr) {
    // Port 80 checks flag 8, port 443 checks flag 9 and any other port checks flag 10. A set flag
    // returns the shared DIRECT options, otherwise null.
    final boolean tcp443 = addr.getPort() == 80 ? this.noProxyRules.supports(8)
      : addr.getPort() == 443 ? this.noProxyRules.supports(9) : this.noProxyRules.supports(10);
    return tcp443 ? ConnectionOptions.DIRECT : null;
  }

  //-------------------------------------------------------

  private ConnectionOptions findRuleForPort(final EndPoint addrToTest) {
    final int port = addrToTest.getPort();
    // Ports 554, 5060 and 6970 map to flags 11, 12 and 13; every other port maps to flag 14.
    final boolean passthrough = port == 554 ? this.udpRules.supports(11) : port == 5060 ? this.udpRules.supports(12) : port == 6970 ? this.udpRules.supports(13) : this.udpRules.supports(14);
    return passthrough ? ConnectionOptions.DIRECT : null;
  }

  //-------------------------------------------------------

  private XmlNode rulesToXml(final ConfigSource rules, final String string) {
    final PooledLinkedList subnodes = new PooledLinkedList();
    final ProtocolConstants2[] entries = rules.getEntries();
    for (int in = 0; in < entries.length; in++) {
      subnodes.add(ruleToXml(entries[in], "result"));
    }
  
    return new XmlNode(string, new HashMap(), subnodes);
  }

  //-------------------------------------------------------

  ProxyConfig2(final ProtocolConstants2 nm, final ConfigSource httpm,
    final ConfigSource httpsm, final ProtocolConstants2 udpm, final long timestamp2) {
    // Null arguments are replaced by defaults, so none of the four rule fields is null.
    this.noProxyRules = nm == null ? ProtocolOptions.DEFAULT : nm;
    this.httpRules = httpm == null ? new ConnectionList() : httpm;
    this.httpsRules = httpsm == null ? new ConnectionList() : httpsm;
    this.udpRules = udpm == null ? ProtocolOptions.DEFAULT : udpm;
    this.timestamp = timestamp2;
    // info comes from the first source that yields XML: the no-proxy config, the HTTP list, the
    // HTTPS list, then the UDP config. It stays null if none do.
    XmlElement n = this.noProxyRules.getConfig();
    if (n == null) {
      n = this.httpRules.toXml();
    }
    if (n == null) {
      n = this.httpsRules.toXml();
    }
    if (n == null) {
      n = this.udpRules.getConfig();
    }
    this.info = n;
    this.hash = hashKey();
  }

  //-------------------------------------------------------

  private ConnectionOptions findUdpRule(final EndPoint addr, final boolean onHost) {
    for (final ProtocolConstants2 rule : this.httpsRules.getEntries()) {
      // Port 443 checks flag 6 and any other port checks flag 7. The first entry whose flag 16
      // equals onHost wins.
      if (rule.supports(16) == onHost && rule.supports(addr.getPort() == 443 ? 6 : 7)) {
        return new ConnectionOptions(true, true, true, true, true, false, onHost,
          rule.getTransport());
      }
    }
    return null;
  }

  //-------------------------------------------------------

  private ConnectionOptions findProxyRule(final EndPoint addr, final boolean https2_l) {
    ConnectionOptions result = null;
    // With http80only set, the no-proxy rule applies only if it has flag 15. Flags 0 to 5 are then
    // checked per port, as in findHttpRule.
    if (!https2_l || this.noProxyRules.supports(15)) {
      boolean h1 = noProxyRules.supports(addr.getPort() == 80 ? 0 :
        addr.getPort() == 443 ? 1 : 2);
      boolean h2 = noProxyRules.supports(addr.getPort() == 80 ? 3 :
        addr.getPort() == 443 ? 4 : 5);
      if (h1 || h2) {
        result = new ConnectionOptions(false, h1, h2,
          this.noProxyRules.supports(15), false, false, false, null);
      }
    }
    return result;
  }
}
