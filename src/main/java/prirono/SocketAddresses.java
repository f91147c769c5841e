/*
 * Converts between java.net socket addresses and EndPoint; fromSocketAddress casts to
 * InetSocketAddress, so any other SocketAddress type throws ClassCastException.
 */
package prirono;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public final class SocketAddresses {
   public static EndPoint fromSocketAddress (SocketAddress sockAddr) {
      InetSocketAddress inetAddress =
         (InetSocketAddress) sockAddr;
      return new EndPoint(inetAddress.getAddress(), inetAddress.getPort());
   }

   public static SocketAddress toSocketAddress (EndPoint addr) {
      return new InetSocketAddress(addr.toInetAddress(), addr.getPort());
   }
}
