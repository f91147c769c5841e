package prirono;

/**
 * What a Connector3 resolves to; ClientApp keeps it until it is no longer ready.
 */
public interface ServiceHandle {
    boolean isReady();
}
