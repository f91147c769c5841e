/*
 * Sorts config elements so that lower depths come first, by subtracting one depth from the other;
 * both arguments must be ConfigElement instances.
 */
package prirono;

import prirono.collect.util.ObjectComparator;

/** Orders config elements by ascending depth. */
  
public class ByPriorityComparator implements ObjectComparator {
    @Override
    public int compare(Object o1, Object o2) 
    {
        ConfigElement a = (ConfigElement)o1;
        ConfigElement b = (ConfigElement)o2;
        return a.getDepth() - b.getDepth();
    }

    ByPriorityComparator() {}
}
