package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.util.OctoBuffer;

/**
 * A received datagram object
*/
public final class ReceivedDatagram {
    /** The global limit for the number of reveived diagram */
    static int poolLimit = 5;

    /** The lock guarding the pool */
    private static final Monitor poolLock = Monitor.create("ReceivedDatagram");

    /** The pool for the reveived datagram */
    private static ReceivedDatagram[] pool = new ReceivedDatagram[5];

    /** The pool size */
    private static int poolSize = 0;

    /**
     * This is a hint to {@link #recycle()} that the pool was full, so when the pool size eventually drops to zero
     * the pool is reallocated, growing by a third up to the pool limit.
     */
    private static boolean poolShrinkPending = false;

    /** The timestamp when we received the datagram */
    long timestamp;

    /** The connection related to the diagram */
    PacketFilter2 owner;

    /** The related protocol including the endpoint to which we send replies */
    DatagramSocketBase protocol;

    /** Any context information of the datagram */
    Object context;

    /** The source handle of the datagram (Repeated in the context) */
    EndPoint sourceHandle;

    /** the key */
    AbstractStreamFactory cachedKey;
    /**
     * The listener endpoint where we emit the packets
    */
    ComponentHolder listener;
    /** The Component processing the data */
    SyncTSComponent component;
    /** This is the input buffer used for the data */
    final OctoBuffer payloadBuffer = new OctoBuffer(6);
    /** The data containing the payload */
    public final byte[] rawData = new byte[1464];
    /** The datagram reading the data from from the array */
    final Datagram dataReader = new Datagram(rawData);
    /** The data view of the raw data */
    final OctoBuffer dataView = new OctoBuffer(rawData);

    /** Callback registered at the component of the listener */
    private final Runnable onReadyCallback = new DatagramDeliveryTask(this);

    /** Takes a datagram from the pool or creates a new one */
    public static ReceivedDatagram obtain() {
        // Pops from the top of the pool and clears the slot. An empty pool allocates a new
        // datagram.
        synchronized (poolLock) {
            if (poolSize <= 0) {
                return new ReceivedDatagram();
            } else {
                --poolSize;
                ReceivedDatagram result = pool[poolSize];
                pool[poolSize] = null;
                return result;
            }
        }
    }

    /**
     * Parse the Datagram into the provided receiver.
     */
    public boolean parseInto(final OctoBuffer context, int length) {
        // The payload is handed over from index 0, so its buffer must start at offset 0.
        Assert.checkAssertion(payloadBuffer.offset() == 0);

        /* Copies the payload into the context */
        final int wrtLen = payloadBuffer.remaining();
        // The context is pointed at the payload for owner.accept, then advanced past it.
        context.set(payloadBuffer.array(), 0, wrtLen);
        final boolean result = owner.accept(dataReader, context, length, this.context);
        context.skip((long) wrtLen);

        return result;
    }

    /** Output the datagram receive */
    @Override
    public String toString() {
        return protocol == null ? super.toString() : "datagram " + getKey() + " --> "
            + protocol.getEndpoint2();
    }

    /** Recycle the data */
    public void recycle() {
        // References are cleared before pooling, so a pooled datagram holds no owner, protocol,
        // listener or component.
        cachedKey = null;
        owner = null;
        context = null;
        protocol = null;
        listener = null;
        component = null;
        // Points the view back at the datagram's own array, since reset may have wrapped another
        // one.
        dataView.wrap(rawData, 0);

        synchronized (poolLock) {
            // A full pool drops the datagram and records that it was full. When the pool next
            // drains to empty, the array is replaced and grows by a third, capped at poolLimit: 9
            // slots with a limit of 20 become 12. With the start values of 5 and 5 it stays at 5.
            if (poolSize >= pool.length) {
                poolShrinkPending = true;
            } else {
                if (poolSize == 0 && poolShrinkPending) {
                    if (pool.length < poolLimit) {
                        int tmpSize = pool.length * 4 / 3;
                        pool = new ReceivedDatagram[tmpSize > poolLimit ? poolLimit : tmpSize];
                    }
                    poolShrinkPending = false;
                }
                pool[poolSize++] = this;
            }
        }
    }

    /** Reset the state of the */
    public void reset(final long timestamp, final byte[] rawData, final int rawDataOffset, final EndPoint sourceHandle,
        UdpSocket protocol) {
        /* Create buffer and the data */
        dataView.wrap(rawData, rawDataOffset);
        payloadBuffer.clear();

        /** Update the values */
        this.owner = protocol;
        this.protocol = protocol;
        this.sourceHandle = sourceHandle;
        this.context = sourceHandle;
        this.timestamp = timestamp;
        cachedKey = null;

        attach(protocol);
    }

    /** Test if equals to the key */
    @Override
    public boolean equals(final Object obj) {
        // Equality is tested against a key, never against another datagram. It is computed from
        // the payload and context, like hashCode.
        return obj instanceof AbstractStreamFactory && protocol.handle((AbstractStreamFactory) obj, payloadBuffer,
            payloadBuffer.remaining(), context);
    }

    /** The hash code of the key */
    @Override
    public int hashCode() {
        return protocol.write(payloadBuffer, payloadBuffer.remaining(), context);
    }

    /**
     * The underlying packet
     * 
     * @return the dataPacket
     */
    public Datagram getDataReader() {
        // Reset on each call, so every reader starts at the beginning of rawData.
        dataReader.setData(rawData);
        return dataReader;
    }

    /** Parse the received function */
    public boolean parse(final OctoBuffer context) {
        return parseInto(context, 0);
    }

    /** Atach the component */
    public void attach(final ComponentHolder listener) {
        this.listener = listener;

        /* Register the callback */
        component = listener.getComponent();
        component.scheduleMT(onReadyCallback);
    }

    /**
     * The key of the datagram
     * 
    */
    public AbstractStreamFactory getKey() {
        // The key is built once and cached until reset or recycle clear it.
        cachedKey = cachedKey == null ? protocol.parse(payloadBuffer, payloadBuffer.remaining(), context) : cachedKey;
        return cachedKey;
    }

    /**
     * The timestamp when we received it
     * 
     * @return the timestamp
     */
    public long getTimestamp() {
        return timestamp;
    }

    /** Get the source handle */
    public EndPoint getSource() {
        return sourceHandle;
    }

    public OctoBuffer getDataView() {
        return dataView;
    }
}
