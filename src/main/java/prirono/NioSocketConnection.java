package prirono;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;

import prirono.collect.util.HashMap;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * An implementation of {@link TcpConnection} using a {@link SocketChannel}.
 */
public final class NioSocketConnection extends SelectableChannelAdapter
		implements TcpConnection {

	/**
	 * All reads, writes and socket options go through this channel.
	 */
	private SocketChannel channel;

	/**
	 * Shared by every connection and guarded by lockObject; execute() removes this connection's
	 * entry under that lock.
	 */
	private static final HashMap openSockets = new HashMap();

	private static final Monitor lockObject = Monitor.create("NIOSocketChannel");

	/**
	 * This connection's key in openSockets; cleared by execute() once the entry has been removed.
	 */
	private String registeredKey = null;

	/**
	 * @param channel
	 *            The channel used for all operations.
	 * @param connected
	 *            Whether the channel is already connected or bound.
	 */
	NioSocketConnection(SocketChannel channel, boolean connected) {
		this.channel = channel;
		this.connected = connected;
	}

	/**
	 * Set once a connect, finishConnect or bind succeeds, and cleared by execute(); getEndpoint()
	 * returns null while it is false.
	 */
	private boolean connected;

	@Override
	public void close() throws IOException {
		// Only the sending direction is shut down here; the channel itself stays open.
		channel.socket().shutdownOutput();
	}

	/**
	 * Reads up to <code>len</code> bytes from the channel and appends them to
	 * <code>os</code>.
	 * 
	 * @return The number of bytes read, or -1 at end of stream.
	 */
	@Override
	public int write(OctoBuffer os, int len) throws IOException {
		// The pool buffer is returned in the finally block, also when the read throws.
		byte[] buffer = BufferPool.shared.acquire();
		try {
			// A read never exceeds the pool buffer: a len larger than buffer.length is cut to
			// buffer.length.
			ByteBuffer wrap = ByteBuffer.wrap(buffer, 0, len >= buffer.length ? buffer.length : len);
			int amountRead;
			try {
				amountRead = channel.read(wrap);
			} catch (IOException ex) {
				// execute() runs before the exception is passed on, so a failed read also clears
				// connected and the openSockets entry.
				execute();
				throw ex;
			}
			// At end of stream nothing is appended and -1 is returned.
			if (amountRead != -1) {
				os.writeBytes(buffer, 0, amountRead);
			}
			return amountRead;
		} finally {
			BufferPool.shared.release(buffer);
		}
	}

	/**
	 * Writes the readable bytes of <code>data</code> to the channel without
	 * copying them. When the data wraps around the end of its array, both
	 * parts are written in one call.
	 * 
	 * @return The number of bytes written.
	 */
	@Override
	public int readInto(DataReader data) throws IOException {
		ByteBuffer wrap1 = null;
		ByteBuffer wrap;
		// When hasArray() is true, the readable bytes wrap: the first part runs from arrayOffset
		// to the end of the array, the second from 0 to arrayLimit.
		if (data.hasArray()) {
			byte[] arr = data.array();
			wrap = ByteBuffer.wrap(arr, data.arrayOffset(), arr.length - data.arrayOffset());
			wrap1 = ByteBuffer.wrap(arr, 0, data.arrayLimit());
		} else {
			wrap = ByteBuffer.wrap(data.array(), data.arrayOffset(), data.remaining());
		}
		try {
			int n;
			if (wrap1 == null) {
				n = channel.write(wrap);
			} else {
				// A gathering write sends both parts in one call; the long count is narrowed to
				// int.
				n = (int) channel.write(new ByteBuffer[] { wrap, wrap1 });
			}
			// Only bytes the channel accepted are consumed, so a zero-byte write leaves data
			// unchanged for the next attempt.
			if (n > 0) {
				data.skipBytes(n);
			}
			return n;
		} catch (IOException ex) {
			// As in write(), the connection is torn down before the exception is passed on.
			execute();
			throw ex;
		}
	}

	/**
	 * Implementation of the method in {@link TcpConnection}.
	 */
	@Override
	public Object setOption(int option, Object value) {
		// Other option codes are ignored, and null is always returned. The value must be an
		// Integer or Boolean as cast below, or a ClassCastException is thrown.
		switch (option) {
		case 6:
			// A null value turns lingering off.
			if (value == null) {
				setSoLinger2(false, 0);
			} else {
				setSoLinger2(true, ((Integer) value).intValue());
			}
			break;
		case 2:
			setTcpNoDelay2(((Boolean) value).booleanValue());
			break;
		case 1:
			setKeepAlive3(((Boolean) value).booleanValue());
			break;
		}
		return null;
	}

	public void setTcpNoDelay2(boolean value) {
		try {
			channel.socket().setTcpNoDelay(value);
		} catch (IOException ex) {
			Logger.logFull("When setting tcpNoDelay: " + ex, null, 138, "nio");
		}
	}

	public void setKeepAlive3(boolean value) {
		try {
			channel.socket().setKeepAlive(value);
		} catch (IOException ex) {
			Logger.logFull("When setting tcpNoDelay: " + ex, null, 138, "nio");
		}
	}

	public void setSoLinger2(boolean on, int linger) {
		try {
			channel.socket().setSoLinger(on, linger);
		} catch (IOException ex) {
			Logger.logFull("When setting soLinger: " + ex, null, 138, "nio");
		}
	}

	/**
	 * @see prirono.TcpConnection#connect2(prirono.EndPoint)
	 */
	@Override
	public boolean connect2(EndPoint addr) throws IOException {
		boolean rv;
		try {
			// connect returns false while the connection is still pending; connected is then set
			// later by ready() once finishConnect succeeds.
			rv = channel.connect(new InetSocketAddress(addr.toInetAddress(), addr.getPort()));
			if (rv) {
				connected = true;
			}
		} catch (IOException ex) {
			execute();
			throw ex;
		}
		return rv;
	}

	/**
	 * @return The remote address, or null if there is none.
	 */
	@Override
	public EndPoint remoteAddress() {
		if (channel == null) {
			return null;
		}
		// getRemoteSocketAddress is null when the socket is not connected, and that null is
		// returned as is.
		InetSocketAddress remoteSocketAddress = (InetSocketAddress) channel.socket().getRemoteSocketAddress();
		return remoteSocketAddress == null ? null : new EndPoint(remoteSocketAddress.getAddress().getAddress(),
				remoteSocketAddress.getPort());
	}

	@Override
	public void connect(EndPoint local) throws IOException {
		channel.socket().bind(SocketAddresses.toSocketAddress(local));
		// Binding alone sets connected, so getEndpoint() reports the bound address before any
		// remote connect.
		connected = true;
	}

	/**
	 * Sets whether the socket may reuse local addresses.
	 */
	@Override
	public void setNoDelay(boolean nagle) {
		try {
			channel.socket().setReuseAddress(nagle);
		} catch (IOException ex) {
			Logger.logFull("When setting setReuseAddress: " + ex, null, 138, "nio");
		}
	}

	/**
	 * @return The local address this connection is bound to, or null if it is
	 *         not connected or not bound.
	 */
	@Override
	public EndPoint getEndpoint() {
		if (!connected) {
			return null;
		}
		SocketAddress localSocketAddress = channel.socket().getLocalSocketAddress();
		return localSocketAddress == null ? null : SocketAddresses.fromSocketAddress(localSocketAddress);
	}

	@Override
	public void execute() {
		// The adapter's teardown runs first; clearing the local state follows.
		super.execute();
		connected = false;
		if (registeredKey != null) {
			synchronized (lockObject) {
				// Checked again under the lock so that only one caller removes the entry.
				if (registeredKey != null) {
					openSockets.remove(registeredKey);
					registeredKey = null;
				}
			}
		}
	}

	/**
	 * @see prirono.SelectableChannelAdapter#getChannel()
	 */
	@Override
	AbstractSelectableChannel getChannel() {
		return channel;
	}

	/**
	 * Finishes a pending connect.
	 */
	@Override
	public boolean ready() throws IOException {
		boolean rv;
		try {
			rv = channel.finishConnect();
			if (rv) {
				connected = true;
			}
		} catch (IOException ex) {
			String msg = ex.getMessage();
			// A message whose character at index 11 is 'r' is rethrown unchanged.
			if (msg != null && msg.length() > 11 && msg.charAt(11) == 'r') {
				throw ex;
			}
			// Every other failure, including a null or short message, becomes an
			// InterruptedIOException; a null message gives the text "null".
			throw new InterruptedIOException("" + ex.getMessage());
		}

		return rv;
	}
}
