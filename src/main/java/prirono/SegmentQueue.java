package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Data received on a moved stream, queued in arrival order until the mover takes it.
 */
final class SegmentQueue {
    // Each entry is { data, complete flag, outgoing data }.
    private final CircularArrayList entries = new CircularArrayList();

    void add(DataReader data, boolean complete, OctoBuffer outgoingData) {
        entries.add(new Object[] { data, Boolean.valueOf(complete), outgoingData });
    }

    boolean isEmpty() {
        return entries.isEmpty();
    }

    int getCount() {
        return entries.size();
    }

    void reset() {
        entries.clear();
    }
}
