/*
 * Keeps the extra parameters it was built with and, each time the base class creates a stream
 * player, writes every key and value onto that player as an open attribute before returning it.
 */
package prirono.p.android.osa;

import prirono.collect.util.HashMap;
import prirono.collect.util.MMapIterator;
import prirono.stream.PrironoSystem;
import prirono.stream.StreamPlayer;
import prirono.osa2.listeners.PrironoLauncher;

/**
 * An PrironoSystem that copies one fixed set of extra parameters onto every stream player it
 * creates.
 */
public final class AndroidPrironoSystem extends PrironoSystem {
    private HashMap attributes;

    public AndroidPrironoSystem(PrironoLauncher launcher, String name, HashMap parsedExtraParams) {
        super(launcher, name);
        // The map is stored by reference, not copied, so entries its owner changes later apply to
        // players created afterwards.
        attributes = parsedExtraParams;
    }

    @Override
    public StreamPlayer createStreamPlayer(String name) {
        StreamPlayer sp = super.createStreamPlayer(name);

        // Keys and values are cast to String, so a non-String entry makes createStreamPlayer throw
        // ClassCastException; an empty map leaves the player as the base class built it.
        MMapIterator iterator = attributes.iterator();
        while (iterator.hasNext2()) {
            sp.setOpenAttribute((String) iterator.next(), (String) iterator.currentValue());
        }

        return sp;
    }
}
