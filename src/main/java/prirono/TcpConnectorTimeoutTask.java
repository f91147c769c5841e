/*
 * When the limiter's connection is not yet done, logs it and, through scheduleAfterSlices,
 * schedules the limiter's failure action on the connection's component at the limiter's timestamp
 * plus 2000.
 */
package prirono;

class TcpConnectorTimeoutTask implements Runnable {
    final RetryController limiter;

    @Override
	public void run() {
       if(!RetryController.getConnection(limiter).isDone()) {
	        Logger.logLevel((Object) ("TcpConnectorLimiter schedules a timeout for "
					+ RetryController.getConnection(this.limiter)), 15, "TCPConLimt");
	        RetryController.getConnection(this.limiter).getComponent().scheduleAfterSlices(RetryController.getTimestamp(this.limiter)
					+ 2000L, 0, RetryController.getOnFail(this.limiter));
        }
	}
	TcpConnectorTimeoutTask(RetryController limiter2) { this.limiter = limiter2; }
}
