package prirono.util;

import prirono.collect.util.BasicIterator;

/**
 * Walks a LocatorHeap by table index. While started is true, the slot at index has not been
 * returned by next yet, or its entry was just removed by remove. Otherwise index is the slot that
 * next returned last.
 */
public final class HeapIterator implements BasicIterator {

    final LocatorHeap owner;
    boolean started;
    HeapLocator current;
    int index;

    /**
     * @param owner the owning heap-object
     */
    public HeapIterator(final LocatorHeap owner) {
        this.owner = owner;
        started = true;
        current = null;
        index = 0;
    }

    public boolean hasNext2() {
        final boolean result;
        if (started) {
            // When started, slot index itself is still unvisited. Otherwise the next call of next reads
            // index + 1.
            result = index < LocatorHeap.sizeOf(owner);
        } else {
            result = index + 1 < LocatorHeap.sizeOf(owner);
        }
        return result;
    }

    /**
     * Return the object the iterator stands on.
     *
     * @return the object standing on or null
     */
    public Object current() {
        return started ? current : LocatorHeap.table(owner)[index];
    }

    /**
     * Steps 1 forward in the iterator and returns the new object.
     *
     * @return the object standing on
     */
    public Object next() {
        final Object result;
        if (started) {
            started = false;
            current = null;
            result = LocatorHeap.table(owner)[index];
        } else {
            // Moves past the slot returned by the previous next.
            index++;
            result = LocatorHeap.table(owner)[index];
        }
        return result;
    }

    /**
     * Removes the object the iterator stands on from the heap and returns it.
     *
     * @return the removed object or null
     */
    public Object remove() {
        final HeapLocator loc;
        if (started) {
            loc = current;
        } else {
            // index is left as it is. With started set again, the next call of next reads table[index]
            // once more.
            started = true;
            current = LocatorHeap.table(owner)[index];
            owner.remove(current);
            loc = current;
        }
        return loc;
    }

    public int size2() {
        return LocatorHeap.sizeOf(owner);
    }

}
