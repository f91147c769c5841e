/*
 * Callback that is handed a TimeInfo from the prirono.stream package.
 */
package prirono.osa2.listeners;

import prirono.stream.TimeInfo;

public interface TimeInfoListener {
    void gotTimeInfo(TimeInfo timeInfo);
}
