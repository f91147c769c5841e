/*
 * Network transport on Java NIO: each call opens a new Selector, SocketChannel or
 * ServerSocketChannel and wraps it in the matching project type, letting any IOException from
 * opening pass on.
 */
package prirono;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public final class NioSocketFactory extends NetworkTransport {
	@Override
	public FetchingComponent openSelector(boolean useGlobalQueue) throws IOException {
		return new NioSelectorWrapper(this, Selector.open());
	}

	@Override
	public TcpConnection openSocket() throws IOException {
		// Every socket opened here gets the flag false.
		return new NioSocketConnection(SocketChannel.open(), false);
	}

	@Override
	public ResourceOpener openServer() throws IOException {
		return new ServerSocketWrapper(ServerSocketChannel.open());
	}

	@Override
	public String toString() {
		return "JavaNIO";
	}

}
