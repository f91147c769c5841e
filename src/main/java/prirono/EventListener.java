/*
 * Declares one callback that receives the connection handler involved in an event.
 */
package prirono;

public interface EventListener {
    void onEvent(ConnectionHandler handler);
}
