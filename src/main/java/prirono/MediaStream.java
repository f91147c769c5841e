package prirono;

import prirono.collect.util.CircularArrayList;

/**
 * A stream whose data goes to its DataListeners.
 */
public interface MediaStream {
    int getId();

    int getFlags();

    void addListener(DataListener listener);

    void removeListener(DataListener listener);

    void removeObserver(StreamObserver observer);

    /** Tasks run when the stream shuts down. */
    CircularArrayList getShutdownHooks();

    void addCloseHandler(Runnable handler);

    void close();
}
