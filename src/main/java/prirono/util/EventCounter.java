package prirono.util;

import prirono.Monitor;

/**
 * A synchronized holder of the text of the last event, null until one is set.
 */
public final class EventCounter extends Monitor {

    private String value;

    public synchronized String get() {
        return value;
    }

    public synchronized void set(String value) {
        this.value = value;
    }
}
