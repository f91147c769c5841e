package prirono;

/**
 * The event loop that a SocketFactory opens, synchronous or asynchronous.
 */
public interface EventLoop
{
}
