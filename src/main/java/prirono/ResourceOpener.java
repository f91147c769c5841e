/*
 * Link that can open a TCP connection, failing with IOException.
 */
package prirono;

import java.io.IOException;

public interface ResourceOpener extends Link {
	TcpConnection openStream() throws IOException;
}
