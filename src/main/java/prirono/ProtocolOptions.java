/*
 * Protocol options read from configuration XML: a boolean per token index, an optional transport
 * endpoint, an info element and a capped UDP payload size. The XML constructor looks up each name
 * in trueValues through the DEFAULT_FACTORY token table and sets the flag at that index. The
 * four-argument constructor sets flags 0, 15 and 16 directly, and DEFAULT has every flag off.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.util.xml.XmlElement;

public final class ProtocolOptions
    implements ProtocolConstants2
{
    public static final ProtocolOptions DEFAULT = new ProtocolOptions();
    /**
     * 17 slots, but isEnabled checks only indexes 0 to 14, so flags 15 and 16 never count toward
     * it.
     */
    private final boolean[] flags = new boolean[17];
    private final EndPoint ippAddress;
    private final XmlElement info;
    private final int udpPayload;

    ProtocolOptions(XmlElement element, boolean flag)
        throws prirono.util.ChainedException
    {
        if (element == null)
        {
            // With no element, the flag alone chooses between ANY_V6 and null.
            ippAddress = (flag ? EndPoint.ANY_V6 : null);
            info = null;
            udpPayload = 0;
        }

        else
        {
            // The value is clamped to the range 0 to 1464: 2000 becomes 1464, -5 becomes 0, and a
            // missing attribute gives 0.
            udpPayload = Math.min(1464,
                Math.max(0, prirono.util.ConfigParser.readIntOr(element, "udpPayload", 0)));
            if (flag)
            {
                if (element.hasAttribute("ipp"))
                    ippAddress = new EndPoint(element
                            .getAttribute("ipp"));

                else ippAddress = EndPoint.ANY_V6;
            }
            else {
                ippAddress = null;
            }
            // The table maps each token name to an Integer flag index.
            HashMap tokens = (HashMap) DEFAULT_FACTORY.get();
            String[] values = prirono.util.CharsetUtil.split(element.getAttribute("trueValues"), ',',
                false);

            info = element.childOrDefault("info", (XmlElement) null);
            for (int i1 = 0; i1 < values.length; i1++)
            {
                String token = values[i1];
                Integer index = (Integer) tokens.get(token);
                // An unknown token rejects the whole element, so no options object is built from
                // it.
                if (index == null)
                    throw new prirono.util.ChainedException(element, "Unrecognized token: "
                            + token);

                flags[index.intValue()] = true;
            }
        }
    }

    @Override
    public boolean isEnabled()
    {
        boolean flag = false;
        for (int i1 = 0; i1 < 15; i1++)
            if (flags[i1])
            {
                flag = true;
                break;
            }

        return flag;
    }

    ProtocolOptions(XmlElement element, EndPoint ipp, boolean flag1, boolean flag2)
    {
        ippAddress = ipp;
        info = element;
        udpPayload = 0;
        flags[0] = true;
        flags[16] = flag1;
        flags[15] = flag2;
    }

    private ProtocolOptions()
    {
        ippAddress = null;
        info = null;
        udpPayload = 0;
    }

    @Override
    public boolean supports(int i)
    {
        // i must lie between 0 and 16, or the array access throws.
        return flags[i];
    }

    @Override
    public EndPoint getTransport()
    {
        return ippAddress;
    }

    @Override
    public int getMaxSize()
    {
        return udpPayload;
    }

    @Override
    public XmlElement getConfig()
    {
        return info;
    }
}
