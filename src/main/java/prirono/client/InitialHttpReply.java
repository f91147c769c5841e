/*
 * Reads an InitialHttpReply stored as a property of a HostResolver2 context.
 */
package prirono.client;

import prirono.AddressList;
import prirono.HostResolver2;
import prirono.util.xml.XmlElement;

public final class InitialHttpReply {
    public final AddressList request = null;

    public static XmlElement getXmlReply(HostResolver2 context) {
        fromContext(context);
        return null;
    }

    /**
     * Casts the "InitialHttpReply" property; a value of another type throws ClassCastException.
     */
    public static InitialHttpReply fromContext(HostResolver2 context) {
        return (InitialHttpReply) context.getProperty("InitialHttpReply");
    }

}
