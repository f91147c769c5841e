package prirono;

/**
 * What is known about the network interface in use.
 */
public interface InterfaceInfo {
    boolean isMtuKnown();

    int getMtu();
}
