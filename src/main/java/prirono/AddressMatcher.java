package prirono;

/**
 * Decides whether a connection between two addresses is let through.
 */
public interface AddressMatcher
{
    boolean matches(IpAddress2 address, IpAddress2 other);
}
