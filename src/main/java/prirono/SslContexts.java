package prirono;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import prirono.collect.util.Collection;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.util.ChainedException;
import prirono.util.CollectionText;
import prirono.util.xml.XmlElement;

/**
 * Static access class for {@link SSLContext} creation.
 */
public final class SslContexts
 {
  private static CertificateFactory certFactory;

  /**
   * Builds a TLS context from one key entry and any number of trust entries. Every failure,
   * checked or not, reaches the caller as an IOException.
   */
  static SSLContext createSslContext(final XmlElement key,final Collection trusts) throws IOException
   {
    Logger.logLevel("getSSLContext(key:\n"+key+"\ntrusts:\n"+CollectionText.describe(trusts),15,"SSLMisc"); //$NON-NLS-1$
    try
     {
      final KeyManagerFactory kmf=KeyManagerFactory.getInstance("SunX509");
      // A missing storePassword attribute unlocks the keys with an empty password.
      kmf.init(loadKeyStore(key),key.getAttributeOrDefault("storePassword","").toCharArray()); //$NON-NLS-1$

      final TrustManagerFactory tmf=TrustManagerFactory.getInstance("SunX509");
      final KeyStore ts=createEmptyKeyStore();

      final IIterator it=trusts.iterator();
      final HashObjectSet aliases=new HashObjectSet();

      while (it.hasNext2())
       {
        final XmlElement trust=(XmlElement)it.next();
        final String alias=trust.getAttribute("alias"); //$NON-NLS-1$
        // Each alias may appear only once. A repeated alias would otherwise replace the earlier
        // trusted certificate without notice.
        if (!aliases.add(alias))
         {
          throw new ChainedException(trust,"Alias "+alias+" used more than once"); //$NON-NLS-1$
         }
        ts.setCertificateEntry(alias,loadCertificate(trust));
        Logger.logLevel("ts.setCertificateEntry("+trust.getAttribute("alias")+", getCertificate(trust));",15,"SSLMisc"); //$NON-NLS-1$
       }
      // An empty trusts collection gives a trust store with no entries, so no peer certificate is
      // accepted.
      tmf.init(ts);

      // Create an SSL context used to start TLS connection
      final SSLContext sslc=SSLContext.getInstance("TLS"); //$NON-NLS-1$
      // A null random source makes the context use its default SecureRandom.
      sslc.init(kmf.getKeyManagers(),tmf.getTrustManagers(),null);

      Logger.logLevel("Protocol: "+sslc.getProtocol(),15,"SSLMisc"); //$NON-NLS-1$

      return sslc;
     }
    catch(final Exception ex)
     {
      // Only the message and stack trace are copied. The original exception is not attached as the
      // cause.
      final IOException xxx=new IOException(ex.getMessage());
      xxx.setStackTrace(ex.getStackTrace());
      throw xxx;
     }
   }

  /**
   * Creates the shared factory on first use, under the class lock. Later calls keep the first
   * instance.
   */
  private static void initCertificateFactory() throws CertificateException
   {
    // Create certificate factory
    synchronized(SslContexts.class)
     {
      if (certFactory==null)
       {
        certFactory=CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
       }
     }
   }

  /**
   * {@linkplain CertificateFactory#generateCertificate(InputStream) Load a certificate}
   * from a file.
   *
   * @param key
   *        Specifies the certificate in <CODE>file</CODE>.
   *
   * @return the requested certificate.
   *
   * @throws CertificateException
   *           needs to pass on certificate problems.
   * @throws IOException
   *           needs to pass on file problems.
   * @throws ChainedException
   *           needs to pass on XML problems.
   */
  public static Certificate loadCertificate(final XmlElement key) throws CertificateException,IOException,ChainedException
   {
    // The "file" attribute names the certificate file. The stream is closed even when parsing
    // fails.
    final FileInputStream in=new FileInputStream(key.getAttribute("file")); //$NON-NLS-1$
    try
     {
      return readCertificate(in);
     }
    finally
     {
      in.close();
     }
   }

  /**
   * {@linkplain KeyStore Load a key} specified in <CODE>key</CODE> from file
   * <CODE>file</CODE>. The optional <CODE>keyPassword</CODE> and
   * <CODE>storetype</CODE> attributes are used when present.
   *
   * @param key
   *        Specifies the key in <CODE>file</CODE>.
   *
   * @return the requested key.
   *
   * @throws KeyStoreException
   *           needs to pass on key store problems.
   * @throws NoSuchAlgorithmException
   *           needs to pass on certificate problems.
   * @throws CertificateException
   *           needs to pass on certificate problems.
   * @throws IOException
   *           needs to pass on file problems.
   * @throws ChainedException
   *           needs to pass on XML problems.
   */
  public static KeyStore loadKeyStore(final XmlElement key)
   throws KeyStoreException,
   NoSuchAlgorithmException,
   CertificateException,IOException,
   ChainedException
   {
    // An absent keyPassword attribute passes null to the key store load.
    final char[] keyPassword=key.hasAttribute("keyPassword")?key.getAttribute("keyPassword").toCharArray():null;
    final String storetype=key.getAttributeOrDefault("storetype",(String)null);
    final FileInputStream in=new FileInputStream(key.getAttribute("file")); //$NON-NLS-1$
    try
     {
      return loadKeyStore(in,keyPassword,storetype);
     }
    finally
     {
      in.close();
     }
   }

  /**
   * Load a key store from a stream.
   *
   * @param stream
   *        The stream to load from.
   * @param keyPassword
   *        Password to use. May be <CODE>null</CODE>.
   * @param type
   *        The type of key store to load as. May be <CODE>null</CODE>
   *        for default (JKS).
   *
   * @return the requested key store.
   *
   * @throws KeyStoreException
   *           needs to pass on key store problems.
   * @throws NoSuchAlgorithmException
   *           needs to pass on certificate problems.
   * @throws CertificateException
   *           needs to pass on certificate problems.
   * @throws IOException
   *           needs to pass on file problems though {@linkplain KeyStore#load(InputStream, char[])}.
   */
  public static KeyStore loadKeyStore(final InputStream stream,final char[] keyPassword,final String type) throws KeyStoreException,NoSuchAlgorithmException,CertificateException,IOException
   {
    // A null type falls back to "JKS".
    final KeyStore result=KeyStore.getInstance(type==null?"JKS":type); //$NON-NLS-1$
    result.load(stream,keyPassword);
    return result;
   }

  private static KeyStore createEmptyKeyStore() throws KeyStoreException,NoSuchAlgorithmException,CertificateException,IOException
   {
    final KeyStore ts=KeyStore.getInstance("JKS"); //$NON-NLS-1$
    // Loading from a null stream sets up an empty store. Without it, setCertificateEntry would
    // fail because the store is not initialised.
    ts.load(null,null);
    return ts;
   }

  private static Certificate readCertificate(final InputStream in) throws CertificateException
   {
    initCertificateFactory();
    // Reads one certificate from the current position of the stream.
    return certFactory.generateCertificate(in);
   }
 }
