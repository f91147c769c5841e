/*
 * Holds the key and trust entries of an sslconfig XML element, indexed by alias, and builds
 * server-side SSLContexts from them. The constructor loads the entries once.
 * getAcceptingSSLContext looks up the acceptor's key alias and each of its comma-separated trust
 * aliases, then passes the found elements to SslContexts.createSslContext.
 */
package prirono;

import java.io.IOException;

import javax.net.ssl.SSLContext;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.DelimiterTokenizer;
import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.util.ChainedException;
import prirono.util.CharsetUtil;
import prirono.util.xml.XmlElement;

public final class SSLContextFactory {
  private final HashMap                keyConfigs   = new HashMap();

  private final HashMap                trustConfigs = new HashMap();

  public SSLContext getAcceptingSSLContext(SslTransport acceptor) throws IOException {
    SSLContext result;
    // When the static instance is a different factory, that factory answers instead.
    if (instance != null && instance != this) {
      result = instance.getAcceptingSSLContext(acceptor);
    } else {
      XmlElement key = (XmlElement)keyConfigs.get(acceptor.keyAlias);
      if (key != null) {
        CircularArrayList t =
            new CircularArrayList(4);
        String aliases = acceptor.trustAliases;
        // Trust aliases are split on commas, so "a,b" gives two lookups; a single unknown alias
        // makes the whole result null.
        DelimiterTokenizer st =
            new DelimiterTokenizer(aliases, ',');
        while (st.hasMoreTokens()) {
          String at = st.nextToken();
          XmlElement e2 = (XmlElement)trustConfigs.get(at);
          if (e2 == null) {
            Logger.logLevel((Object) ("getAcceptingSSLContext: trust token " + at +
            " not found in" + acceptor), 12,"OctoSSLCf");
            return null;
          }
          t.add(e2);
        }
        Logger.logLevel((Object) (
            "accept: key(" + acceptor.keyAlias + "): " + key +
            ", trust(" + acceptor.trustAliases + "): " + CharsetUtil.formatCollection(t)),15,"OctoSSLCf");
        result = SslContexts.createSslContext(key,
                                              t);
      } else {
        Logger.logLevel((Object) (
            "getAcceptingSSLContext: key token " + acceptor.keyAlias +
            " not found in " + acceptor), 12,"OctoSSLCf");
        // An unknown key alias gives null instead of an exception.
        result = null;
      }
    }
    return result;
  }

  private void loadConfig(XmlElement host) throws ChainedException {
    // Both maps are emptied first, so a reload keeps no entries from an earlier configuration.
    keyConfigs.clear();
    trustConfigs.clear();
    XmlElement sslConfig =
        host.childOrDefault("sslconfig", (XmlElement) null);
    // A host without sslconfig leaves both maps empty, and key lookups here then give null.
    if (sslConfig != null) {
      for (IIterator iterator =
           sslConfig.childrenNamed("sslkey").iterator(); iterator.hasNext2();) {
        XmlElement e = (XmlElement)iterator.next();
        String alias = e.getAttributeOrDefault("alias", (String) null);
        // Entries without an alias attribute are skipped.
        if (alias != null) {
          Logger.logLevel((Object) ("Adding key " + alias + ": " + e),15,"OctoSSLCf");
          // put returns the previous entry, which detects a repeated alias; the later element has
          // already replaced the earlier one when the exception is thrown.
          if (keyConfigs.put(alias, e) != null) {
            throw new ChainedException(host, "Key " + alias +
                                                     " defined twice.");
    } } }
      for (IIterator iterator =
           sslConfig.childrenNamed("sslcertificate").iterator(); iterator.hasNext2();) {
        XmlElement e = (XmlElement)iterator.next();
        String alias = e.getAttributeOrDefault("alias", (String) null);
        if (alias != null) {
          Logger.logLevel((Object) ("Adding trust " + alias + ": " + e),15,"OctoSSLCf");
          if (trustConfigs.put(alias, e) != null) {
            throw new ChainedException(host, "\nTrust " + alias
                                                     + " defined twice.");
    } } }
  } }

  private static SSLContextFactory instance;

  public SSLContextFactory(XmlElement host)
      throws ChainedException {
    loadConfig(host);
  }

}
