/*
 * Builds an AddressList from the child elements of a configuration element. parseElement handles
 * the forms that may give several addresses: alternatives, serveraddrs, and tcp or udp with a port
 * list. Everything else goes to parseRoute, which gives exactly one route and calls itself for an
 * http element's inner route. Every address added to the list passes through withProperties, and
 * parseAddressSafe turns any parse error into the empty list after logging.
 */
package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.IIterator;
import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

/**
 * Reads the address elements below a configuration node, in the forms the routes write with
 * toXml: tcp, udp, http, intercom, grouped by serveraddrs and alternatives.
 */
public final class XmlAddressParser
{
    /**
     * Only static methods, so no instance is made.
     */
    private XmlAddressParser()
    {
    }

    /** The mapper that reads element attributes from XML marks its results as untrusted. */
    public static boolean isResolver(NormalizingRule rule)
    {
        return rule instanceof PropertyMapper;
    }

    public static AddressList parseAddress(XmlElement list) throws ChainedException
    {
        // Addresses are collected in document order, with alternatives flattened into the same
        // list, and the array gets one slot per collected address.
        CircularArrayList result = new CircularArrayList();
        parseChildren(list, result);
        ConfigElement[] addrs = new ConfigElement[result.size()];
        result.keys(addrs);
        return AddressList.of(addrs);
    }

    /** Errors are logged at the given level and give the empty list. */
    public static AddressList parseAddressSafe(XmlElement list, int logLevel)
    {
        try
        {
            return parseAddress(list);
        }
        catch (ChainedException e)
        {
            Logger.logFull(e, "When parsing addresses", logLevel, "socksys");
            // One bad element loses the whole list, not just that element.
            return AddressList.EMPTY;
        }
    }

    private static void parseChildren(XmlElement list, CircularArrayList out) throws ChainedException
    {
        for (IIterator it = list.childIterator(); it.hasNext2();)
        {
            parseElement((XmlElement) it.next(), out);
        }
    }

    private static void parseElement(XmlElement node, CircularArrayList out) throws ChainedException
    {
        String name = node.name();
        if (name.equals("alternatives"))
        {
            // Children go straight into the caller's list, so nested alternatives leave no trace
            // of their grouping.
            parseChildren(node, out);
        }
        else if (name.equals("serveraddrs"))
        {
            CircularArrayList group = new CircularArrayList();
            // The group is parsed on its own so that each address can be resolved with the id
            // setter before being added. For example, a udp child with port "1,2" adds two
            // addresses, each carrying the element's id under SERVER_ID.
            parseChildren(node, group);
            NormalizingRule setId = new PropertySetter(node.getAttribute("id"), PropertyKey.SERVER_ID);
            for (int i = 0; i < group.size(); i++)
            {
                out.add(((ConfigElement) group.get(i)).resolve(setId));
            }
        }
        else if (name.equals("tcp") && !node.hasAttribute("host"))
        {
            // reuseAddr defaults to false, and one TcpEndpoint is made per listed port, all
            // sharing the flag.
            boolean reuse = ConfigParser.readBoolOr(node, "reuseAddr", false);
            EndPoint[] eps = readEndpoints(node);
            for (int i = 0; i < eps.length; i++)
            {
                out.add(withProperties(node, new TcpEndpoint(eps[i], reuse)));
            }
        }
        else if (name.equals("udp"))
        {
            EndPoint[] eps = readEndpoints(node);
            for (int i = 0; i < eps.length; i++)
            {
                out.add(withProperties(node, new UdpAddress(eps[i])));
            }
        }
        else
        {
            // This covers tcp with a host, intercom, http and unknown names; parseRoute throws for
            // the last.
            out.add(parseRoute(node));
        }
    }

    private static ConfigElement parseRoute(XmlElement node) throws ChainedException
    {
        String name = node.name();
        ConfigElement route;
        if (name.equals("tcp") && node.hasAttribute("host"))
        {
            route = new TcpAddress(new HostPort(ConfigParser.readStringRequired(node, "host"),
                    ConfigParser.readInt(node, "port")));
        }
        else if (name.equals("intercom"))
        {
            HostPort peer = new HostPort(ConfigParser.readStringRequired(node, "peer"));
            // With no mode attribute, "stream".equals(null) is false, so IntercomAddress is
            // chosen.
            route = "stream".equals(node.getAttributeOrDefault("mode", null))
                    ? new IntercomProtocol(peer) : new IntercomAddress(peer);
        }
        else if (name.equals("http"))
        {
            // The parent route is a child element, or written inline as ipp, or absent when proxied.
            ComponentRoute parent;
            if (node.childCount() > 0)
            {
                // The child goes to parseRoute, so alternatives or serveraddrs here fail as an
                // unknown address type.
                ConfigElement inner = parseRoute(node.onlyChild());
                if (!(inner instanceof ComponentRoute))
                    throw new ChainedException(node, "HTTP needs a stream route below it");
                parent = (ComponentRoute) inner;
            }
            else
            {
                // Without a child or ipp, the parent is a TcpEndpoint on EndPoint.ANY_V4.
                parent = new TcpEndpoint(node.hasAttribute("ipp")
                        ? ConfigParser.readEndpoint(node, "ipp") : EndPoint.ANY_V4);
            }
            // Absent root and host attributes are passed on as null.
            route = new HttpAddress(parent, node.getAttributeOrDefault("root", null),
                    node.getAttributeOrDefault("host", null), readNodelay(node));
        }
        else if (name.equals("tcp") || name.equals("udp"))
        {
            // This branch is reached only for an http element's inner route, since parseElement
            // handles top-level tcp without host and udp itself. A port list such as "80,81" gives
            // two endpoints and is rejected.
            EndPoint[] eps = readEndpoints(node);
            if (eps.length != 1)
                throw new ChainedException(node, "Exactly one port expected here");
            route = name.equals("tcp")
                    ? new TcpEndpoint(eps[0], ConfigParser.readBoolOr(node, "reuseAddr", false))
                    : (ConfigElement) new UdpAddress(eps[0]);
        }
        else
        {
            throw new ChainedException(node, "Unknown address type '" + name + "'");
        }
        return withProperties(node, route);
    }

    /** Reads ipp, or ip with a comma separated list of ports as AddressList merges them. */
    private static EndPoint[] readEndpoints(XmlElement node) throws ChainedException
    {
        // ipp takes precedence, so ip and port are ignored when it is present.
        if (node.hasAttribute("ipp"))
            return new EndPoint[] { ConfigParser.readEndpoint(node, "ipp") };
        IpAddress2 ip = ConfigParser.readAddress(node, "ip");
        // Without ipp, port is required; each comma-separated part is trimmed, so "80, 443" gives
        // ip:80 and ip:443.
        String[] ports = ConfigParser.readStringRequired(node, "port").split(",");
        EndPoint[] eps = new EndPoint[ports.length];
        for (int i = 0; i < ports.length; i++)
        {
            eps[i] = new EndPoint(ip, ConfigParser.parseInt(ports[i].trim()));
        }
        return eps;
    }

    private static int readNodelay(XmlElement node)
    {
        String mode = node.getAttributeOrDefault("nodelay", "");
        // The values are matched case-sensitively. both is 48, the sum of read (16) and write
        // (32); a missing or other value gives 0.
        return mode.equals("read") ? 16 : mode.equals("write") ? 32 : mode.equals("both") ? 48 : 0;
    }

    private static ConfigElement withProperties(XmlElement node, ConfigElement route) throws ChainedException
    {
        // A new mapper is built from this element's attributes for each route; isResolver
        // recognises this mapper type.
        return new PropertyMapper(node).resolve(route);
    }
}
