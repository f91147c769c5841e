/*
 * Normalizing rule that strips map entries whose PropertyKey id bits fail a flag test.
 */
package prirono;

import prirono.collect.util.BaseMap;
import prirono.collect.util.MMapIterator;

/**
 * Suppresses keys that are not aproved
 *
 */
public final class FlagFilter extends NormalizingRule
{
    private final int requiredFlags;
    private final int anyFlags;
    private final int allowedFlags;

    public FlagFilter(boolean ag, int requiredFlags, int anyFlags, int allowedFlags)
    {
        super(ag);
        this.requiredFlags = requiredFlags;
        this.anyFlags = anyFlags;
        this.allowedFlags = allowedFlags;
        // The required and any flags must both be subsets of the allowed flags.
        Assert.checkAssertion((requiredFlags | anyFlags | allowedFlags) == allowedFlags);
    }

    @Override
    protected void applyRules(BaseMap mapView, ConfigElement meta)
    {
    // A key survives only if its id has every required bit, at least one any bit and no bit
    // outside allowed; e.g. required 1, any 6, allowed 7 keeps id 3 but removes id 1. With
    // anyFlags 0 the second test removes every key.
    outer:
        for(MMapIterator pta = mapView.mapIterator(); pta.hasNext2();)
        {
            final PropertyKey d = (PropertyKey) pta.next();
            if((d.id & requiredFlags) != requiredFlags)
            {
                pta.remove();
                continue outer;
            }
            if(0 == (d.id & anyFlags))
            {
                pta.remove();
                continue outer;
            }
            if((d.id | allowedFlags) != allowedFlags)
            {
                pta.remove();
                continue outer;
            }
        }
    }
}
