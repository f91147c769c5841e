/*
 * Reads the UDP send and receive buffer sizes from XML and returns them as {send, receive}. Any
 * value read as -1 defaults to 64 KiB for sending and 128 KiB for receiving when the client type
 * is 1, and to 5 MiB each for any other type.
 */
package prirono;

import prirono.util.ConfigParser;
import prirono.util.xml.XmlElement;

public final class SocketBufferSizes
{
    public static int[] socketBufferSizes(int clientType,XmlElement xml)
    {
        final int[] ret={ConfigParser.getIntOr(xml,"UdpSendBuffer",-1),
        ConfigParser.getIntOr(xml,"UdpRecvBuffer",-1)};
        
        if (clientType==1) {
        	if (ret[0]==-1) ret[0]=64*1024;
        	if (ret[1]==-1) ret[1]=128*1024;
        }
        else {
            if (ret[0]==-1) ret[0]=5*1024*1024;
            if (ret[1]==-1) ret[1]=5*1024*1024;
        }
        return ret;
    }
}
