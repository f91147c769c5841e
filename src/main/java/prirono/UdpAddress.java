package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.util.AbstractTextAppender;
import prirono.util.xml.XmlNode;

/**
 * Represents a UDP address, and thus also the datagram factory belonging
 * to it.
 */
public final class UdpAddress extends AbstractStreamFactory
{
    public final EndPoint address;
    /**
     * False for the public constructor; only rebind passes a flag and attributes through.
     */
    public final boolean shared;

    public final void storeTo(HashMap m)
    {
        m.put("ipp", address.toString());
        super.copyAttributesTo(m);
    }

    /**
     * @return always 0
     */
    @Override
    public int getDepth()
    {
        return 0;
    }

    public UdpAddress(EndPoint _address)
    {
        super(null);
        address = _address;
        shared = false;
    }

    private UdpAddress(EndPoint _address, boolean _shared, MapCollection attribs)
    {
        super(attribs);
        address = _address;
        shared = _shared;
    }

    /**
     * @param other the object to be considered
     *
     * @return true if other is a UdpAddress with the same address
     */
    @Override
    public boolean matches(Object other)
    {
        final boolean res;

        if (!(other instanceof UdpAddress))
        {
            res = false;
        }
        else
        {
            UdpAddress o2 = (UdpAddress) other;

            // Only the endpoint is compared; attributes and shared are ignored.
            res = address.sameAs(o2.address);
        }
        return res;
    }

    /**
     * Creates a datagram handler for this address, either through the socket
     * core or from a locally bound datagram socket.
     *
     * @return the handler; it is failed if no local address is available.
     */
    @Override
    public FreshDatagramHandler createChannel(NetContext ns, ConnectionOptions _options)
    {
        if (ns.owner.config.logEnabled)
        {
            Logger.logLevel("Connect: " + this, 15, "socksys");
        }

        FreshDatagramHandler con;
        // The child socket path is used only outside the root component and with IN_SOCKET_CORE
        // set.
        if ((ns.component != ns.owner.syncComponent)
                    && (null != getAttribute(PropertyKey.IN_SOCKET_CORE)))
        {
            con = ChildSocket.openChild(ns, ns.root, _options, this);
        }
        else
        {
            con = new FreshDatagramHandler(ns, this);
            if (_options == null)
            {
                // Missing options fail the handler with 40027.
                con.fail(40027);
            }
            else
            {
                // A proxy request is only logged; the connection goes ahead without it.
                if (_options.usesProxy())
                {
                    Logger.logFull(_options, "Cannot use proxy for " + this, 5,
                            "socksys");
                }

                final ConnectionFactory factory = ns.owner.session;
                final IpAddress2 local = resolveLocal(ns);
                if (local != null)
                {
                    final int[] ports = ns.owner.config.preferredUdpPorts;
                    // Configured UDP ports are tried in order, and the first running socket is
                    // used.
                    for (int i = 0; i < ports.length; i++)
                    {
                        final DatagramSocketBase sock =
                            factory.open(
                            ns,
                            new UdpAddress(
                                new EndPoint(local, ports[i])));
                        if (sock.isRunning())
                        {
                            con.handleDatagram(sock);
                            return con;
                        }
                    }
                    // If no configured port yields a running socket, the handler is opened on the
                    // local address alone.
                    con.handleDatagram(factory.open(ns, local));
                    return con;
                }
                else
                {
                    Logger.logLevel("Cannot connect to " + this
                            + " because have no local address in network "
                            + getAttribute(PropertyKey.PNET), 12, "socksys");
                    // With no local address in the network, the handler fails with 40027.
                    con.fail(40027);
                }
            }
        }
        return con;
    }

    private IpAddress2 resolveLocal(NetContext ns)
    {
        // A PNET attribute picks the named network. Without one, the local address is derived from
        // the owner's default address, and either way it may be null.
        String n = (String) getAttribute(PropertyKey.PNET);
        IpAddress2 local;
        if (n == null)
        {
            final IpAddress2 destadr = ns.owner.bestIpValue();
            local = ns.owner.config.clientConfig.mapHost(destadr);
        }
        else
        {
            local = ((IpAddress2) ns.owner.config.srcAddresses.get(n));
        }
        return local;
    }

    /**
     * Returns true if _other is a UdpAddress whose address matches the local
     * address resolved for ns.
     *
     * @return see above
     */
    @Override
    public boolean isCompatible(NetContext ns, AbstractStreamFactory _other)
    {
        // The local address is resolved again on every call, so it follows configuration changes.
        return ((_other instanceof UdpAddress)
                     && ((UdpAddress) _other).address.matchesAddress(
                        resolveLocal(ns)));
    }

    /**
     * Returns an address with the attributes normalized by the rule. Returns
     * this if the attributes are unchanged.
     *
     * @return a new address or this
     */
    @Override
    public AbstractStreamFactory rebind(NormalizingRule _rule)
    {
        final MapCollection attributeSet = _rule.normalize(this);
        // Identity comparison: the rule returning the same collection means nothing changed.
        return (attributeSet == attributes) ? this : new UdpAddress(address, shared, attributeSet);
    }

    @Override
    protected XmlNode createXml(HashMap _nbez)
    {
        storeTo(_nbez);
        return new XmlNode("udp", _nbez);
    }

    /**
     * {@inheritDoc}.
     *
     * <p>
     *   Always 0 for this kind.
     * </p>
     */
    @Override
    public int getKind2()
    {
        return 0;
    }

    /**
     * Creates a datagram listening entrypoint on a local address.
     *
     * @return see above
     */
    @Override
    public DatagramSocketBase createUnit(NetContext res)
    {
        UdpAddress thisone = this;
        if (res.owner.config.logEnabled)
        {
            Logger.logLevel("Listen: " + this, 15, "socksys");
        }

        EndPoint bindIface = res.owner.config.clientConfig.mapAddress(address);
        // Reference comparison: only a different object counts as a remap. The remapped address
        // drops this address's attributes and shared flag.
        if (bindIface != address)
        {
            return res.owner.session.open(res,
                        new UdpAddress(bindIface));
        }
        return res.owner.session.open(res, thisone);
    }

    @Override
    public int hashCode()
    {
        // Depends only on the address, in line with matches.
        return mixHash(address.hashCode());
    }

    @Override
    public AbstractTextAppender copyTo(AbstractTextAppender sb)
    {
        return sb.appendNullable("UDP:").append(address);
    }

    /** not available */
    @Override
    public ConfigElement getParent()
    {
        return null;
    }

    @Override
    public int getConnectionMethod()
    {
        return 1;
    }

    @Override
    public EndPoint getSecurity()
    {
        return address;
    }

    static int mixHash(int temp)
    {
        return temp ^ 0x27839d91;
    }
}
