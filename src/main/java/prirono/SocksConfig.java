/*
 * Builds socket-system settings from an XML element. Boolean flags and UDP ports fall back to
 * SocketSystem.defaultRu() values, and srcaddr is validated according to whether proxies are used.
 * An optional proxy child, the NAT and intercom sub-configurations, and per-name "srcaddr.<name>"
 * addresses are read as well. The private no-argument constructor supplies fixed defaults, and the
 * copy constructor only delegates to it.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;
import prirono.util.ChainedException;
import prirono.util.CharsetUtil;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

public final class SocksConfig {

    private final IntercomConfig sessionState;

    /** Whether to log socket system activity */
    public boolean logEnabled, logBadClients;

    /** Whether datagrams are sent in another thread */
    public final boolean sendInOtherThread;

    /** Where to start looking for available UDP ports */
    public final int[] preferredUdpPorts;

    /*
     * Source address; required when no proxies are used and then
     * not allowed to be a loopback address.
     */
    final IpAddress2 srcAddr;

    public final Object proxyConfig;

    public final NatConfig clientConfig;

    /**
     * Keyed by the interned suffix after "srcaddr."; values are whatever ConfigParser.readAddress
     * returns.
     */
    public final HashMap srcAddresses = new HashMap();


    SocksConfig(XmlElement xc, boolean usesProxies)
        throws ChainedException {
        logEnabled = ConfigParser.readBoolRequired(xc, "socksys.log",
                SocketSystem.defaultRu().logEnabled);
        logBadClients = ConfigParser.readBoolRequired(xc, "socksys.logBadClients",
                SocketSystem.defaultRu().logBadClients);
        sendInOtherThread = ConfigParser.readBoolRequired(xc,
            "socksys.sendDatagramsInOtherThread",
            SocketSystem.defaultRu().sendInOtherThread);
        srcAddr = ConfigParser.readAddressOr(xc, "srcaddr", (IpAddress2)null);

        // Without proxies, srcaddr is required and must not be a loopback address; with proxies it
        // may be absent.
        if (!usesProxies) {
            if (srcAddr == null) {
                throw new ChainedException(xc,
                    "srcaddr attribute must be present when we're not using proxies");
            }
            else if (srcAddr.isLoopback()) {
                throw new ChainedException(xc, "srcaddr",
                    "srcaddr is not allowed to belong to localhost. " +
                    "If UDP is not needed use 255.255.255.255 " + "instead.");
            }
        }

        // A comma-separated list such as "5000,5001" becomes {5000, 5001}. An absent or empty
        // attribute gives no entries and falls back to the default ports.
        String[] ports = CharsetUtil.split(
            xc.getAttributeOrDefault("PreferredUdpPorts", ""), ',', false);

        if (ports.length != 0) {
            preferredUdpPorts = new int[ports.length];

            try {
                for (int i = 0; i < ports.length; i++) {
                    preferredUdpPorts[i] = ConfigParser.parseInt(ports[i]);
                }
            }
            catch (ChainedException iae) {
                // A bad entry is rethrown with the attribute name attached, so the error points at
                // PreferredUdpPorts.
                throw new ChainedException(xc, "PreferredUdpPorts",
                    iae.getMessage());
            }
        }
        else {
            // The default array itself is referenced, not copied.
            preferredUdpPorts = SocketSystem.defaultRu().preferredUdpPorts;
        }

        // A stored proxy configuration is a <proxyConfig> or <noProxy> child.
        XmlElement proxyNode = xc.childOrDefault("proxyConfig", xc.childOrDefault("noProxy", null));
        proxyConfig = proxyNode == null ? null : ProxyConfig.parse(proxyNode);

        clientConfig = new NatConfig(xc);
        sessionState = new IntercomConfig(xc);

        IMapIterator itr = xc.attributeIterator();

        // Every attribute with the "srcaddr." prefix is collected; for example, "srcaddr.voice" is
        // stored under "voice".
        while (itr.hasNext2()) {
            String key = (String)itr.next();

            if (key.startsWith("srcaddr.")) {
                String keyName = key.substring("srcaddr.".length()).intern();

                Object address = ConfigParser.readAddress(xc, key);

                srcAddresses.put(keyName, address);
            }
        }
    }


    /**
     * Fixed defaults: logging off, bad-client logging on, sending in the same thread, UDP port
     * 8247 and the IPv4 loopback source address.
     */
    private SocksConfig() {
        this.logEnabled = false;
        this.logBadClients = true;
        this.sendInOtherThread = false;
        this.preferredUdpPorts = new int[]{ 8247 };
        this.srcAddr = IpAddress2.LOOPBACK_V4;
        this.proxyConfig = null;
        this.clientConfig = new NatConfig();
        this.sessionState = new IntercomConfig();
    }


    /**
     * The intercom configuration is reachable only through this static accessor.
     */
    static IntercomConfig getSessionState(SocksConfig socksConfig) {
        return socksConfig.sessionState;
    }


    /**
     * The argument is ignored; the result is the same as the private defaults constructor.
     */
    SocksConfig(SocksConfig ignored) {
        this();
    }
}
