/*
 * Logs the owning socket's shutdown with its read and written byte counts at level 15 under
 * "http10cc".
 */
package prirono;

public class ShutdownLogger implements Runnable {
    final Http10StreamSocket owner;

    ShutdownLogger(Http10StreamSocket socket) {
        owner = socket;
    }

    @Override
    public void run() {
        Logger.log((Object) (owner + " shutdown. Bytes read: " + Http10StreamSocket.getBytesRead(owner) + ", bytes written: " + Http10StreamSocket.getBytesWritten(owner)), 15, "http10cc");
    }
}
