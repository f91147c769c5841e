/*
 * Declares a connectable link: it connects to an endpoint and reports it, sets keep-alive and
 * no-delay options, opens a stream task for a fetching component, and can be executed.
 */
package prirono;

import java.io.IOException;
import java.net.SocketException;

public interface Link extends Executable {

    public AbstractTask openStream(FetchingComponent component);

    @Override
    public void execute();

    public void connect(EndPoint host) throws IOException;

    public void setKeepAlive2(boolean keepAlive) throws IOException;

    public void setNoDelay(boolean b) throws SocketException;

    public EndPoint getEndpoint();


}
