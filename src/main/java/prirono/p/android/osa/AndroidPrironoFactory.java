/*
 * Builds an AndroidPrironoSystem from the launcher, key and option pairs, passes it with the
 * supplied runnable to OsaBridge.post, and returns that same system to the caller.
 */
package prirono.p.android.osa;

import prirono.collect.util.HashMap;
import prirono.stream.OsaBridge;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.platform.android.OctoLogMessageReceiver;

public final class AndroidPrironoFactory extends Object {
    public static AndroidPrironoSystem createSystem(PrironoLauncher wo,
                                         OctoLogMessageReceiver logger,
                                         final Runnable wofile,
                                         String priOctokey, HashMap androidOptionAvPairs) {
        AndroidPrironoSystem system = new AndroidPrironoSystem(wo, priOctokey, androidOptionAvPairs);
        OsaBridge.post(system, wofile);
        return system;
    }
}
