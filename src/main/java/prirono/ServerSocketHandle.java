package prirono;

import java.io.IOException;

/**
 * A listening socket as SocketFactory opens it: options are set before bind.
 */
public interface ServerSocketHandle
{
    void setReuseAddress(boolean on) throws IOException;
    void bind(InetEndpoint local) throws IOException;
    void close() throws IOException;
}
