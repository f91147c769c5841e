/*
 * Packet endpoint callbacks: one for each received connection packet, and one reporting a lower
 * and an upper bound.
 */
package prirono;

public interface PacketHandler extends PacketEndpoint {

    void onPacket(Connection rap);

    void onRange(int lower, int upper);
}
