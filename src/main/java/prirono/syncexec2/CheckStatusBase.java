/*
 * Holds a SignalException as a status marker that logCheckStatus logs at level 15 under the tag
 * finalize, under the given label, or logs that the marker is null.
 */
package prirono.syncexec2;

import prirono.Logger;
import prirono.SignalException;

public abstract class CheckStatusBase {
    private static boolean enabled = true;

    private SignalException statusChecker;

    /**
     * Final and empty, so no subclass can give its instances finalization work.
     */
    @Override
    public final void finalize() {
    }

    public final void logCheckStatus(final String str) {
        if (statusChecker == null) {
            Logger.logLevel((Object) ("checkstatus for " + str + " is null"), 15, "finalize");
            return;
        }

        Logger.logFull(statusChecker, "Value of checkstatus for " + str, 15, "finalize");
    }

    public static void setEnabled(final boolean enable) {
        enabled = enable;
    }
}
