package prirono;

import java.util.ArrayList;

/**
 * A log sink that passes each call on to every sink added to it, in the order they were added.
 */
public final class ListenerList implements LogSink {

    private final ArrayList<LogSink> sinks = new ArrayList<LogSink>();

    public void add(LogSink sink) {
        sinks.add(sink);
    }

    @Override
    public void flush() {
        for (int i = 0; i < sinks.size(); i++) {
            sinks.get(i).flush();
        }
    }

    @Override
    public void write(ByteSink entry) {
        for (int i = 0; i < sinks.size(); i++) {
            sinks.get(i).write(entry);
        }
    }

    @Override
    public void close() {
        for (int i = 0; i < sinks.size(); i++) {
            sinks.get(i).close();
        }
    }

    @Override
    public void reload() {
        for (int i = 0; i < sinks.size(); i++) {
            sinks.get(i).reload();
        }
    }
}
