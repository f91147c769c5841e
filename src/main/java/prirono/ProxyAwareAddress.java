package prirono;

/**
 * A packet filter that applies to targets and UDP addresses.
 */
public class ProxyAwareAddress extends PropertyKey {


    @Override
    public boolean appliesTo(ConfigElement obj) {
        // The filter does not cover any other message type.
        return obj instanceof TcpEndpoint || obj instanceof UdpAddress;
    }
ProxyAwareAddress(String prefix,int port){
super(prefix, port);
}
}
