/*
 * Property key that applies only to HttpAddress, TcpEndpoint, PrefixStreamType or
 * ProtocolTransport owners. It accepts only AddressMatcher values and reads them from
 * configuration with ConfigParser.readHandle under the key's name.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.ConfigParser;
import prirono.util.xml.AttributeHolder;

public class HttpMessageType extends PropertyKey {

	@Override
    public boolean appliesTo(final ConfigElement owner) {
        return owner instanceof HttpAddress ||
                owner instanceof TcpEndpoint ||
            owner instanceof PrefixStreamType ||
            owner instanceof ProtocolTransport;
    }

	@Override
    public boolean isValidValue(final Object value) {
        return value instanceof AddressMatcher;
    }

    @Override
    public Object read(final AttributeHolder c) throws ChainedException {
        return ConfigParser.readHandle(c, this.name);
    }

    HttpMessageType(final String name, final int requestHeaderElement) {
     super(name,requestHeaderElement);
    }
}
