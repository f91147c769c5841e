/*
 * Heap entry that holds a key, a value, a reference to its owning heap and a slot index; the
 * public constructor sets the index to -1. belongsTo compares the stored owner by identity, so an
 * entry matches only the exact object last passed to setHeap, not an equal one. setValue returns
 * the value it replaced.
 */
package prirono.util;

public final class HeapLocator2 implements HeapLocator {

    private Object heapRef;
    private Object first, second;
    private int index;

    public void setHeap(final Object heapRef) {
        this.heapRef = heapRef;
    }

    public Object getValue() {
        return second;
    }

    HeapLocator2(final Object key, final Object value, final int index) {
        this.first = key;
        this.second = value;
        this.index = index;
    }

    public HeapLocator2(final Object key, final Object value) {
        this(key, value, -1);
    }

    public Object setValue(final Object value) {
        final Object oldValue = second;
        this.second = value;
        return oldValue;
    }

    public void setKey(final Object key) {
        this.first = key;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public Object getKey() {
        return first;
    }

    public int getIndex() {
        return index;
    }

    public boolean belongsTo(final Object owner) {
        return heapRef == owner;
    }

    @Override
    public String toString() {
        return "LocatorImpl(" + first + ", " + second + ")" + " in heap " + heapRef + "[" + index + "]";
    }

}
