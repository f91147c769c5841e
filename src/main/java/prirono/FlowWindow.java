/*
 * Exposes three integers as a Quota. The limit is the base, the size is base times 200 and the max
 * is extra plus 200, so base 3 and extra 7 give size 600 and max 207. The count is the step alone,
 * or the step plus the size on request. Equality and hashing use all three fields.
 */
package prirono;

public final class FlowWindow implements Quota 
{
    protected int base;
    
    protected int step;
    
    protected int extra;
    
    @Override
    public int getLimit() { return base; }
    @Override
    public int getSize() { return base * 200; }
    @Override
    public int getMax() { return extra + 200; }
    
    @Override
    public boolean equals(Object aThat) {
        boolean isEqual = false;
        if(aThat instanceof FlowWindow) {
           FlowWindow that = (FlowWindow)aThat;
           isEqual = this.base == that.base &&
                   this.step == that.step &&
                   this.extra == that.extra;
        }
        return isEqual;
    }
    
    @Override
    public int hashCode() 
    {
        return base + ((step ^ 0xf227b2a7) << 1) + extra * 12387; 
    } 
    
    /** The step, plus the size if includeNormalQ is set. */
    @Override
    public int getCount(boolean includeNormalQ) 
    { return step + (includeNormalQ ? getSize() : 0); }
    
    FlowWindow(int aBase, int aStep, int aExtra) 
    {
        base = aBase;
        step = aStep;
        extra = aExtra; 
    }
}
