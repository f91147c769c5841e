/*
 * Creates a Timer that reads time from the given TimeSource3.
 */
package prirono.util;

import prirono.TimeSource3;

public interface LocatorFactory {
    Timer newLocator(TimeSource3 b);
}
