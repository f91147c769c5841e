/*
 * Write callback that installs the session's handshake listener, wraps with a null reader,
 * requires a non-null SSL session and then updates the state tracker. An SSLException at any of
 * these steps closes the channel with code 40102 instead.
 */
package prirono;

import javax.net.ssl.SSLException;

import prirono.util.DataReader;

public class TlsFailureHandler implements Callback2 {

	final SslStreamChannel session;

	@Override
	public void invoke() {
		try {
			this.session.stateTracker.installWriteHandler(SslStreamChannel.getHandshakeListener(this.session));
			this.session.engine.wrap((DataReader) null);
			Assert.requireNonNull(this.session.engine.engine.getSession());
			this.session.stateTracker.updateState();
		} catch (final SSLException e) {
			SslStreamChannel.closeChannel(this.session, 40102);
		}

	}

	TlsFailureHandler(final SslStreamChannel session1) {
		this.session = session1;
	}
}
