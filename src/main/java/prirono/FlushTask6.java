package prirono;

import java.io.IOException;

/**
 * Flushes the host's output to its socket and then advances the session.
 */
public class FlushTask6 implements Stoppable {

    final SessionStateSync session;

    FlushTask6(SessionStateSync session) {
        this.session = session;
    }

    @Override
    public void stop() {
        try {
            // Runs only while output is queued and the session is listening for changes; both are
            // asserted before flushing.
            Assert.checkAssertion(!SessionStateSync.getHost(session).output.isEmpty());
            Assert.checkAssertion(session.changeListening);
            // A complete flush advances the session. If data is still pending, this task registers
            // itself as the socket's read listener to try again, and the session still advances.
            // If neither holds, nothing further happens.
            if (SessionStateSync.getHost(session).output
                    .flushTo(SslStreamChannel.getSocket(SessionStateSync.getHost(session)))) {
                session.updateState();
                session.continueSession();
            } else if (SessionStateSync.getHost(session).output.hasPending()) {
                SslStreamChannel.getSocket(SessionStateSync.getHost(session)).setReadListener(this);
                session.updateState();
                session.continueSession();
            }
        } catch (IOException e) {
            // An I/O failure while flushing is reported to the host instead of being thrown.
            SslStreamChannel.closeChannel(SessionStateSync.getHost(session), 40102);
        }

    }
}
