package prirono;

import prirono.syncexec2.StatusCodes;
import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.SyncTSDelegate;

/**
 * A listener for one proxy examination that ends carrying the (generation, time) pair it was
 * satisfied with.
 */
public class StreamCounter extends SyncTSDelegate {
    private LongPair2 setter;

    public StreamCounter(SyncTSComponent component) {
        super(component);
    }

    static LongPair2 getSetter(StreamCounter counter) {
        return counter.setter;
    }

    /** Records the pair and completes the counter. */
    static void setSetter(StreamCounter counter, LongPair2 value) {
        counter.setter = value;
        counter.deliverStatus(StatusCodes.NO_ERROR);
    }

    /** The counter takes its pair from the given one when that one ends. */
    static void linkSetter(StreamCounter counter, StreamCounter source) {
        source.addCompletion(new ResultDispatcher(counter, source));
    }

    static void stopCounterOf(StreamCounter counter) {
        counter.requestStop();
    }
}
