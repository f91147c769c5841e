/*
 * Contract for stream transports: connect to a peer with a payload, create a listener for an
 * endpoint, and attach a channel to a connection future.
 */
package prirono;

import prirono.util.DataReader;

public interface StreamFactory {
    Connection2 connect(NetContext netCallback, HostPort peer, DataReader payload);
    ListenerHandler createStream(NetContext aNetContext, TcpEndpoint aPeer);
    void attach(
            EndPoint channel, 
            boolean isClient, 
            TcpEndpoint proto,
            Connection2 future);
}
