package prirono.util;

import prirono.Monitor;

/**
 * A synchronized int holding a state. Callers may also synchronize on it to change the state
 * together with other fields.
 */
public final class IntState extends Monitor {

    private int value;

    public IntState(int value) {
        this.value = value;
    }

    public synchronized int get() {
        return value;
    }

    public synchronized void set(int value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
