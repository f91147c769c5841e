/*
 * Adds no members of its own; it is a MessageListener under a separate type name.
 */
package prirono;

public interface ChannelListener
extends MessageListener
{
}
