package prirono;

/**
 * Checks the response of the channel's active HTTP request and runs the
 * success handler when the request was answered with status 200.
 */
public class HttpResponseHandler implements Runnable {

    /** Response handler to run on successful response. */
    private final Runnable m_onSuccess;

    /** Http write channel. */
    final HttpWriteChannel m_channel;

    /**
     * Create a new response handler for the specified channel.
     * 
     * @param conn
     *            the channel.
     * @param onSuccess
     *            response handler to run on successful response.
     */
    HttpResponseHandler(HttpWriteChannel conn, Runnable onSuccess) {
        this.m_channel = conn;
        m_onSuccess = onSuccess;
    }

    /**
     * Runs the success handler if the request succeeded with status 200.
     * Otherwise the failure is logged and handed back to the channel.
     */
    @Override
    public void run() {
        // A request that did not succeed is logged and passed back to the channel as its result,
        // and the success handler is not run.
        if (!HttpWriteChannel.getActiveRequest(m_channel).isDone()) {
            Logger.logLevel((Object) (
                    "HTTP request " + HttpWriteChannel.getActiveRequest(m_channel) + " failed with status " +
                            HttpWriteChannel.getActiveRequest(m_channel).getStatusName()),
                    10, "httpstream");
            HttpWriteChannel.handleResult(m_channel,
                    HttpWriteChannel.getActiveRequest(m_channel));
            return;
        }

        // Success of the request alone is not enough: the response header must also carry status
        // 200 before the success handler runs.
        HttpResponseHeader msg = HttpWriteChannel.getActiveRequest(m_channel).getValidatedState();
        if (msg.getStatusCode() != 200) {
            Logger.logLevel((Object) ("Protocol error: Client received response\n" + msg +
                    "\nfrom " + HttpWriteChannel.getActiveRequest(m_channel).getName()), 10,
                    "httpstream");
            // Only prefix(256) of the response entity is logged, so a large body does not flood
            // the log.
            Logger.logLevel((Object) ("Protocol error: received unexpected response entity:\n" +
                    msg.getBodyText().substring(0, Math.min(256, msg.getBodyText().length())) +
                    "\nfrom " + HttpWriteChannel.getConnection(m_channel).remoteName()), 10,
                    "httpstream");
            HttpWriteChannel.reportError(m_channel, 40104);
        } else {
            m_onSuccess.run();
        }
    }
}
