/*
 * Builds a Channel2 from message flags, a connection config and a peer.
 */
package prirono;

public interface ConnectionFactory3 {
   Channel2 create (MessageFlags flags, ConnectionConfig config, TimeSource3 peer);
}
