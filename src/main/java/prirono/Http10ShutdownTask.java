/*
 * Logs a shutdown line for the HTTP 1.0 socket with its bytes read and written, at level 15 under
 * "http10sc".
 */
package prirono;

public class Http10ShutdownTask implements Runnable {
	final Http10StreamSocket2 connection;

	@Override
	public void run() {
	    Logger.logLevel((Object) (connection + " shutdown. Bytes read: "
				+ Http10StreamSocket2.getBytesRead(this.connection) + ", bytes written: "
				+ Http10StreamSocket2.getBytesWritten(this.connection)), 15, "http10sc");
	}

	Http10ShutdownTask(Http10StreamSocket2 alrightComponent) { this.connection = alrightComponent; }
}
