package prirono.p.android.osa;

import prirono.collect.util.HashMap;
import prirono.stream.PrironoSystem;
import prirono.osa2.listeners.PrironoLauncher;
import prirono.platform.android.OctoLogMessageReceiver;

/**
 * Static entry point only; all the work is in AndroidPrironoFactory.createSystem, so both are
 * kept with the same parameters.
 */
public final class AndroidPrironoCreator extends Object {

    public static PrironoSystem create(final PrironoLauncher launcher,
                                         final OctoLogMessageReceiver logger,
                                         final Runnable woFile,
                                         final String priOctokey,
                                         final HashMap providedOptions) {
        // priOctokey becomes the system name, and providedOptions become the open attributes of
        // every stream player.
        return AndroidPrironoFactory.createSystem(launcher, logger, woFile, priOctokey, providedOptions);
    }
}
