package prirono.util;

import prirono.collect.util.BasicIterator;

/**
 * Walks a LocatorHeap by table index. While started is true, the slot at index has not been
 * returned by advance yet, or its entry was just removed by next. Otherwise index is the slot that
 * advance returned last.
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

    public boolean hasMore() {
        final boolean result;
        if (started) {
            // When started, slot index itself is still unvisited. Otherwise the next advance reads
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
    public Object peek() {
        return started ? current : LocatorHeap.table(owner)[index];
    }

    /**
     * Steps 1 forward in the iterator and returns the new object.
     *
     * @return the object standing on
     */
    public Object advance() {
        final Object result;
        if (started) {
            started = false;
            current = null;
            result = LocatorHeap.table(owner)[index];
        } else {
            // Moves past the slot returned by the previous advance.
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
    public Object next() {
        final HeapLocator loc;
        if (started) {
            loc = current;
        } else {
            // index is left as it is. With started set again, the next advance reads table[index]
            // once more.
            started = true;
            current = LocatorHeap.table(owner)[index];
            owner.remove(current);
            loc = current;
        }
        return loc;
    }

    public int size() {
        return LocatorHeap.sizeOf(owner);
    }

}
