/*
 * Opens UDP sockets in a network context by UDP or IP address.
 */
package prirono;

public interface ConnectionFactory
{
    UdpSocket open(NetContext nc, UdpAddress address);
    UdpSocket open(NetContext nc, IpAddress2 address);
}
