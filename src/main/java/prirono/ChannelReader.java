/*
 * Marks a channel reader as a receiver listener; it adds no members.
 */
package prirono;

public interface ChannelReader
        extends ReceiverListener {
}
