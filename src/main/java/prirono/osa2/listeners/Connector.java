/*
 * Callback that is given a host name and port to connect to.
 */
package prirono.osa2.listeners;

public interface Connector {
    void connect(String host, int port);
}
