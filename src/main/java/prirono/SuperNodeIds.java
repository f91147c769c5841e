/*
 * Defines the known super-node id strings and adds each one to a shared registry set. It also
 * reads the "superid" attribute, either with a fallback or as a call that can throw.
 */
package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.util.ChainedException;
import prirono.util.xml.AttributeHolder;

public final class SuperNodeIds {

    public static final HashObjectSet registry;
    public static final String boosterId;
    public static final String gridServerId;
    public static final String unicastServerId;

    private static final String register(String id) {
        registry.add(id);
        return id;
    }

    public static final String getSuperIdOrDefault(AttributeHolder ah, String defaultId) {
        return ah.getAttributeOrDefault("superid", defaultId);
    }

    /**
     * Unlike the variant above, this one takes no default and declares ChainedException.
     */
    public static final String getSuperId(AttributeHolder ah) throws ChainedException {
        return ah.getAttribute("superid");
    }

    static {
        // The set must exist before the register calls below, so the order of this block matters.
        registry = new HashObjectSet();
        boosterId = register("booster");
        gridServerId = register("gridserver");
        unicastServerId = register("unicastserver");
    }

}
