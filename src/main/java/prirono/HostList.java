package prirono;

import prirono.util.ChainedException;
import prirono.util.CharsetUtil;
import prirono.util.ParseException;

/**
 * Comma separated hosts; a host without its own port gets the given one.
 */
public final class HostList {
    private final HostPort[] hosts;

    public HostList(int port, String hosts) throws ParseException {
        String[] parts = CharsetUtil.split(hosts, ',', false);
        this.hosts = new HostPort[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                this.hosts[i] = new HostPort(port, parts[i]);
            } catch (ChainedException e) {
                throw new ParseException(e.getMessage());
            }
        }
    }

    /** Plain host names, such as the built-in defaults, all on one port. */
    public HostList(String hosts, int port) {
        String[] parts = CharsetUtil.split(hosts, ',', false);
        this.hosts = new HostPort[parts.length];
        for (int i = 0; i < parts.length; i++) {
            this.hosts[i] = new HostPort(parts[i], port);
        }
    }

    public HostPort get(int index) {
        return hosts[index];
    }
}
