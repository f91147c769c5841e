package prirono;

import prirono.util.ByteSpan;
import prirono.util.OctoBuffer;

/**
 * Gets the data of a MediaStream as it arrives.
 */
public interface DataListener {
    boolean onData(ByteSpan data, boolean complete, OctoBuffer outgoingData);
}
