package prirono;

import prirono.collect.util.HashMap;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Send buffers that the transports of one component hand back for reuse. Only that component's
 * thread obtains and releases them.
 */
public final class PacketBufferCache {
    private static final Monitor lock = Monitor.create("PacketBufferCache");

    /** One cache per component. */
    private static final HashMap caches = new HashMap();

    private final OctoBuffer[] free = new OctoBuffer[8];
    private int count = 0;

    public static PacketBufferCache getInstance(SyncTSComponent component) {
        synchronized (lock) {
            PacketBufferCache cache = (PacketBufferCache) caches.get(component);
            if (cache == null) {
                cache = new PacketBufferCache();
                caches.put(component, cache);
            }
            return cache;
        }
    }

    /** An empty buffer with room for capacity bytes. */
    public OctoBuffer obtain(int capacity) {
        OctoBuffer buffer;
        if (count == 0) {
            buffer = new OctoBuffer(capacity);
        } else {
            buffer = free[--count];
            free[count] = null;
            buffer.reserve(capacity);
        }
        return buffer;
    }

    /** A buffer holding what data has to read, with room for capacity bytes. */
    public OctoBuffer obtainFrom(DataReader data, int capacity) {
        OctoBuffer buffer = obtain(capacity);
        buffer.writeFrom(data);
        return buffer;
    }

    /**
     * Takes back a buffer that the transport did not keep. Returns whether it was taken back; a
     * full cache drops it.
     */
    public boolean tryRelease(OctoBuffer buffer, boolean kept) {
        if (kept || count == free.length) {
            return false;
        }
        buffer.clear();
        free[count++] = buffer;
        return true;
    }
}
