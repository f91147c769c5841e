package prirono;

import prirono.collect.util.BaseMap;

/**
 * Helpers for the root element of an address chain.
 */
public final class PacketRootUtil
{
    /** Keeps every attribute; an address normalized by it loses its taint. */
    public static final NormalizingRule TRUSTED = new NormalizingRule(true)
    {
        @Override
        protected void applyRules(BaseMap tags, ConfigElement element)
        {
            // Trusted input: the attributes pass unchanged.
        }
    };

    private PacketRootUtil()
    {
    }

    /** The peer name of an intercom root, else the root's text form. */
    public static String getRootName(ConfigElement root)
    {
        return root instanceof IntercomAddress ? ((IntercomAddress) root).toAddressString() : String.valueOf(root);
    }
}
