/*
 * Single-method filter deciding whether a datagram is accepted, given a buffer, flags and a
 * subject.
 */
package prirono;

public interface PacketFilter2 {

  boolean accept(Datagram packet, prirono.util.OctoBuffer socketBuffer, int flags, Object subject);
}
