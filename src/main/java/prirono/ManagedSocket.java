package prirono;

import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * A socket that queued data is sent to while it is writable.
 */
public interface ManagedSocket {
    boolean isWritable();

    boolean send(DataReader data, boolean flush, OctoBuffer buffer);
}
