package prirono;

import java.net.UnknownHostException;
import prirono.util.ChainedException;

/**
* A {@link HostResolver} that parses IP literals but directs
* all true host names to another resolver.
*/
public final class LiteralAwareResolver implements HostResolver {
    private final HostResolver fallback;

    public LiteralAwareResolver(HostResolver fallback) {
      this.fallback = fallback;
   }

    @Override
    public IpAddress2[] resolveHost(String host) throws UnknownHostException {
        IpAddress2[] result;
        // IP literals are parsed locally with no lookup. A parse failure becomes
        // UnknownHostException, so callers handle a single exception type.
        if (IpAddress.isLiteral(host)) {
           try {
              result = new IpAddress2[]{new IpAddress2(host)};
           } catch (ChainedException x) {
              throw new UnknownHostException(x.toString());
           }
        } else {
           result = fallback.resolveHost(host);
        }
        return result;
    }
}
