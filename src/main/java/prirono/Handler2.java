package prirono;

/**
 * Takes the sockets that arrive on an endpoint.
 */
public interface Handler2 extends ReadyCheck {
    ConfigElement getEndpoint();
}
