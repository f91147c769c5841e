/*
 * Holds the settings shared by every timer it makes and builds each TimerImpl with its own backoff
 * from the BackoffFactory and the caller's clock. A label, when given, is used only by toString.
 */
package prirono.util;

import prirono.TimeSource3;

public final class TimerFactory implements LocatorFactory {

    private final boolean repeating;
    private final String label;
    final BackoffFactory backoff;
    final long timeout;

    public TimerFactory(final BackoffFactory backoff, final long timeout, final boolean repeating, final String label) {
        this.repeating = repeating;
        this.label = label;
        this.backoff = backoff;
        this.timeout = timeout;
    }

    public Timer newLocator(final TimeSource3 clock) {
        return new TimerImpl(this, clock, backoff.create(), timeout, repeating);
    }

    @Override
    public String toString() {
        return label != null ? label : super.toString();
    }

}
