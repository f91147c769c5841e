package prirono;

import java.io.IOException;

/**
 * Reads the host's TLS input from its socket and then advances the session.
 */
public class FlushTask6 implements Stoppable {

    final SessionStateSync session;

    FlushTask6(SessionStateSync session) {
        this.session = session;
    }

    @Override
    public void stop() {
        try {
            // Runs only while no new input is buffered and the session is listening for changes; both
            // are asserted before reading.
            Assert.checkAssertion(!SessionStateSync.getHost(session).engine.hasInbound());
            Assert.checkAssertion(session.changeListening);
            // New input advances the session. At the end of the stream this task removes itself as
            // the socket's read listener, and the session still advances.
            // If neither holds, nothing further happens.
            if (SessionStateSync.getHost(session).engine
                    .readInbound(SslStreamChannel.getSocket(SessionStateSync.getHost(session)))) {
                session.updateState();
                session.dispatch();
            } else if (SessionStateSync.getHost(session).engine.needsFlush()) {
                SslStreamChannel.getSocket(SessionStateSync.getHost(session)).removeReadHandler(this);
                session.updateState();
                session.dispatch();
            }
        } catch (IOException e) {
            // An I/O failure while flushing is reported to the host instead of being thrown.
            SslStreamChannel.closeChannel(SessionStateSync.getHost(session), 40102);
        }

    }
}
