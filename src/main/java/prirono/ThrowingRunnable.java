/*
 * Work that may throw any Throwable; UdpSocket implements it for its reading thread.
 */
package prirono;

public interface ThrowingRunnable {
    void runThrowing() throws Throwable;
}
