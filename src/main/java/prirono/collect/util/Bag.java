package prirono.collect.util;

/**
 * An unordered bag that counts how often each item has been added.
 */
public final class Bag
{
    /**
     * Maps each key to an Integer count of at least 1. A key whose count would reach 0 is removed.
     */
    private final HashMap counts = new HashMap();

    /** Return whether this counter has been counted the same as the other parameter */
    public boolean equals(Object obj)
    {
        // Requires the exact same class, not a subclass.
        return(!(obj == null || !(obj.getClass() == this.getClass())) && ((Bag) obj).counts.equals(this.counts));
    }

    public int hashCode()
    {
       return(this.counts.hashCode());
    }
    
    /** Decrement the counter for this item and return the old counter */
    public int decrement(Object key)
    {
        Integer oldIntegerCounter = (Integer) counts.get(key);

        int oldCounter;
        // Decrementing an absent key returns 0 and leaves the bag unchanged.
        if(oldIntegerCounter == null)
            oldCounter = 0;
        else
        {
            oldCounter = oldIntegerCounter.intValue();
            // A count of 1 drops to 0, so the key is removed instead of storing 0.
            if(oldCounter == 1)
                counts.remove(key);
            else
                counts.put(key, oldCounter - 1);
        }
      
        return(oldCounter);
    }

    /* Increment the counter by one and return the old value of the counter. */
    public int increment(Object key)
    {
        Integer oldIntegerCounter = (Integer) counts.get(key);
        int oldCounter;
        if(oldIntegerCounter == null)
        {
            oldCounter = 0;
            counts.put(key, 1);
        }
        else
        {
            oldCounter = oldIntegerCounter.intValue();
            counts.put(key, oldCounter + 1);
        }

        return(oldCounter);
    }

    public boolean isEmpty()
    {
       return((this.counts.isEmpty()));
    }
    
    /** Return the counter entries. Access the entries using the key()
        method of the entry iterator interface to fetch the key. The
        value of the entry is an integer object */
    public Collection entries()
    {
        // Returns the internal map itself, not a copy.
        return(this.counts);
    }
}
