/*
 * Holds Intercom settings read from XML: the local super id, a private key number, bind addresses
 * and the other peers keyed by super id. Without an intercom2 element, or with the no-argument
 * constructor, the name falls back to "-", the secret to zero and the bind list to empty, and no
 * peers are read.
 */
package prirono;

import java.math.BigInteger;

import prirono.collect.util.HashMap;
import prirono.collect.util.IIterator;
import prirono.util.ChainedException;
import prirono.util.xml.XmlElement;

/**
 * Configuration data for Intercom.
 */
public final class IntercomConfig
{
    final HashMap peers = new HashMap();
    final String localName;
    final BigInteger secret;
    public final AddressList bindAddress;

    private static AddressList readBindAddress(final XmlElement se) throws ChainedException
    {
        final AddressList result = XmlAddressParser.parseAddress(se);
        // Each bind address is mapped with the default transport priority and then checked by
        // checkPacketsOnly.
        final AddressList al = result.mapEach(prirono.TransportFactory.defaultPriority);
        al.checkPacketsOnly();
        return al;
    }

    IntercomAddress newEndpoint()
    {
        return new IntercomAddress(localName, 88888);
    }

    PeerInfo findPeer(final String noise)
    {
        return (PeerInfo) peers.get(noise);
    }

    public IntercomConfig()
    {
        localName = "-";
        this.secret = BigInteger.ZERO;
        bindAddress = AddressList.EMPTY;
    }

    public IntercomConfig(final XmlElement config) throws ChainedException
    {
        final XmlElement intercomConfig = config.childNamedOr("intercom2", null);
        if(intercomConfig == null)
        {
            // The default name is used only on this path; when intercom2 is present the super id
            // is read without a fallback.
            localName = SuperNodeIds.getSuperIdOrDefault(config, "-");
            this.secret = BigInteger.ZERO;
            bindAddress = AddressList.EMPTY;
        }
        else
        {            
            localName = SuperNodeIds.getSuperId(config);
            secret = OctoSakeKeyAgreement.parseKeyType2(intercomConfig, "private");
            final XmlElement bindEl = intercomConfig.childNamedOr("bind", null);
            if(bindEl == null)
            {
                bindAddress = AddressList.EMPTY;
            }
            else
            {
                bindAddress = readBindAddress(bindEl);
            }

            for(final IIterator it = intercomConfig.childIterator(); it.hasNext2();)
            {
                final XmlElement c = (XmlElement) it.next();
                // Only peer children are read; other children are skipped.
                if(c.name() == "peer")
                {
                    final PeerInfo pi = new PeerInfo(c);
                    // The local entry is skipped before the duplicate check, so it may be listed
                    // more than once; any other repeated super id throws.
                    if(pi.superId.equals(localName))
                    {
                        // our own entry is not stored as a peer
                        continue;
                    }
                    if(peers.containsKey(pi.superId))
                    {
                        throw new ChainedException(c, "" + pi.superId + " defined twice");
                    }
                    peers.put(pi.superId, pi);
                }
            }
        }
    }

    /**
     * Package-level entry to the same bind parsing.
     */
    static AddressList readBind(final XmlElement se) throws ChainedException
    {
        return readBindAddress(se);
    }
}
