/*
 * Connecting socket that can take a resolved address in place of its hint. It holds a digest state
 * packet, which it also forwards to as a shutdown endpoint. A static helper puts authorization on
 * a request header: values with the octodigest: prefix are split on colons and handed to a digest
 * authenticator, and any other value is set as the Authorization header unchanged.
 */
package prirono;

import prirono.syncexec2.ShutdownEndpoint;
import prirono.util.CharsetUtil;

public final class DigestHandler extends ConnectingSocket {
  DigestHandler(NetContext settings, HttpAddress hint) {
    super(settings, hint);
  }

  // The resolved route replaces the hint the handler was made with.
  final void setConnection(HttpAddress address) {
    peer = address;
  }

  private PacketBase digestState;

  public final
  PacketBase getDigestState() {
    return digestState;
  }

  final
  void setDigestState(PacketBase point) {
    digestState = point;
    // The state object must also be a ShutdownEndpoint, or this cast throws ClassCastException.
    forwardTo((ShutdownEndpoint)point);
  }

  static void handleDigestLine(TimeSource obj, HttpRequestHeader header, String auth) {
    if (auth.startsWith("octodigest:")) {
      String[] parsed = CharsetUtil.split(auth, ':', true);
      DigestAuthenticator2 tmp;
      // With exactly three parts, parts 1 and 2 are used; with four or more, parts 1 to 3 are used
      // and the rest are ignored; with fewer than three, the header is left untouched.
      if (parsed.length == 3)
        tmp = new DigestAuthenticator2(obj, parsed[1], parsed[2]);
      else if (parsed.length >= 4)
        tmp = new DigestAuthenticator2(obj, parsed[1], parsed[2], parsed[3]);
      else
        return;
      tmp.authorize(header);
    } else {
      header.setHeaderValue(HeaderName.AUTHORIZATION, auth);
    }
  }
}
