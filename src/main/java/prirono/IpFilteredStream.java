/*
 * Listener wrapper that checks each packet's input and output addresses against an AddressMatcher.
 * Packets that don't match are shut down; the rest go on through the superclass. wrapWithFilter
 * adds the wrapper only when the handler is not shut down and the config element has a FILTER
 * attribute. The constructor takes over the handler's listener and attaches the handler as
 * "unfiltered".
 */
package prirono;

import prirono.util.OctoBuffer;

public final class IpFilteredStream
extends ReceiverTransport {

    private final AddressMatcher filter;

    public static ListenerHandler wrapWithFilter(final ConfigElement u,ListenerHandler h) {
        if (!h.isShutdown()) {
            final AddressMatcher filter=(AddressMatcher)u.getAttribute(PropertyKey.FILTER);
            if (filter != null) h=new IpFilteredStream(h,filter);
        }
        return h;
    }

    
    public IpFilteredStream(final ListenerHandler l,final AddressMatcher filter) {
        super(l.getComponent().getClockTimer(),l.getListener());
        this.filter=filter;
        l.setListener(this);
        attach(l,"unfiltered",true);
    }


    
    public void handle(final OctoBuffer from,final PacketBase packet) {
        if (filter!=null && !filter.matches(packet.getInputStream().getAddress(),packet.getOutputStream().getAddress())) {
            Logger.logLevel("Rejecting "+packet+" by IP filter",15,"socksys");
            // Rejected packets are shut down and not forwarded.
            packet.requestShutdown();
        }
        else {
            super.handle(from,packet);
        }
    }
}
