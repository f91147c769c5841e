/*
 * Shaping settings backed by a FlowWindow: applyTo writes them into a property map, and
 * createReader hands out that same FlowWindow as the quota for every lifecycle. Equality and hash
 * depend only on the FlowWindow.
 */
package prirono;

import prirono.collect.util.BaseMap;

public final class BitrateParams extends ShaperFactory
{
    FlowWindow settings;
    boolean useBlockSize;
    
    @Override
    public void applyTo(final BaseMap map) {
        // base is scaled by 8000, so base 16 is written as "128000". useBlockSize chooses whether
        // blocksize or blocktime is written, never both.
        map.put("maxbitrate", "" + this.settings.base * 8000);
        if (this.useBlockSize) {
            map.put("blocksize", "" + this.settings.step);
        }
        else {
            map.put("blocktime", "" + this.settings.extra);
        }
    }
    
    BitrateParams(final FlowWindow settings, final boolean useBlockSize) {
        this.settings = settings;
        this.useBlockSize = useBlockSize;
    }
    
    BitrateParams(final int rate, final int blockSize, final int blockTime, final boolean useBlockSize) {
        this(new FlowWindow(rate, blockSize, blockTime), useBlockSize);
    }
    
    @Override
    public int hashCode() {
        return this.settings.hashCode() + 42;
    }
    
    @Override
    public boolean equals(final Object o) {
        boolean result;
        if (!(o instanceof BitrateParams)) {
            result = false;
        }
        else {
            final BitrateParams other = (BitrateParams)o;
            // useBlockSize is not compared, so instances that differ only in that flag are equal.
            result = this.settings.equals(other.settings);
        }
        return result;
    }
    
    @Override
    public Quota createReader(final Lifecycle lifecycle) {
        return this.settings;
    }
}
