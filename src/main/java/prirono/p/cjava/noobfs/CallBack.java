/*
 * Forwards a native log callback to Logger.logFull, passing the site ahead of the flags.
 */
package prirono.p.cjava.noobfs;

import prirono.Logger;

public final class CallBack extends Object {

    public static void log(Object cookie, int flags, String chSite, String msg) {
        Logger.logFull(cookie, chSite, flags, msg);
    }
}
