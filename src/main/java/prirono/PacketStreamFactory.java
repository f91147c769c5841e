package prirono;

/** Creates packet streams backed by CongestionControl.
 * 
 * @see CongestionControl
 */
public class PacketStreamFactory implements ConnectionFactory3 {

    PacketStreamFactory() {
    }

    /**
     * Every call returns a new CongestionControl built from f and o.
     */
    public Channel2 create(final MessageFlags f,final ConnectionConfig o,final TimeSource3 scheduler) {
        return new CongestionControl(f,o);
    }

}
