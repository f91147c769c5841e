package prirono;

import prirono.util.BufferEmptyException;
import prirono.util.ByteOrderUtil;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * HTTP time getter. Plain form of TimeRequest's exchange over HTTP: the tag and nonce are POSTed
 * to the timeserver's path and the 24-byte reply is read from the response body.
 */
public final class TimeGetter3 extends TimeGetter2 implements Runnable {
    private final AbstractSession session;
    private final int nonce;
    private long sentAt;

    TimeGetter3(final TimeSyncComponent owner, final HttpAddress address, final ConnectionOptions options) {
        super(owner, address, options);
        int n;
        // Redraws until nonzero, so the nonce is never 0.
        do {
            n = ByteOrderUtil.random.nextInt();
        } while (n == 0);
        this.nonce = n;
        OctoBuffer request = new OctoBuffer(8);
        request.writeInt(208716044);
        request.writeInt(nonce);
        HttpRequestHeader header = new HttpRequestHeader("POST", address.path, "HTTP/1.1");
        header.setBodyBytes(request.copy());
        this.session = address.openSession(this.component.getClockTimer(), options, header);
        this.attachWatcher(this.session);
    }

    @Override
    protected final void onInit() {
        this.session.addCompletion(this);
        this.sentAt = this.component.currentTime();
        this.session.start();
    }

    /** Runs once the HTTP session has ended; the reply is checked as in TimeRequest. */
    @Override
    public void run() {
        final long receivedAt = this.component.currentTime();
        if (!this.session.isDone()) {
            Logger.logLevel("HTTP request to timeserver " + this.serverKey + " failed: " + this.session.getStatusName(), 12, "TimeGetter");
            this.takeOverStatus(this.session, "http");
            return;
        }
        try {
            final DataReader reply = this.session.getValidatedState().getBodyStream();
            final int magic = reply.readInt();
            if (magic != -1056149483) {
                Logger.logLevel((Object)(this.serverKey + ": Bad magic on return: " + magic), 12, "TimeGetter");
                this.shutdownWithCode(40104);
            } else if (reply.readInt() != (this.nonce ^ 0xC70C10C)) {
                Logger.logLevel((Object)(this.serverKey + ": Bad nonce on return"), 12, "TimeGetter");
                this.shutdownWithCode(40104);
            } else {
                final long serverTime1 = reply.readLong2();
                final long serverTime2 = reply.readLong2();
                this.onTimeReceived(this.sentAt, serverTime1, serverTime2, receivedAt);
            }
        } catch (final BufferEmptyException e) {
            // A short reply fails with 40040, as in TimeRequest.
            this.shutdownWithCode(40040);
        }
    }
}
