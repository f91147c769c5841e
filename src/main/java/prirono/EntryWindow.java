/*
 * Holds LongPair entries sorted by first in slots head to tail-1 of a growable array. insert keeps
 * that order, and expireOlder drops old entries from the front.
 */
package prirono;

public final class EntryWindow {
    LongPair[] entries = new LongPair[20];
    int head = 0;
    int tail = 0;

    void expireOlder(long currentDate) {
        int index = this.tail - 1;

        // Stops at the newest entry older than the cutoff; that entry is kept and every entry
        // before it is cleared.
        while (index > this.head && this.entries[index].first >= currentDate - 6300000L) {
            --index;
        }

        while (this.head < index) {
            this.entries[this.head++] = null;
        }

        if (this.head == this.tail) {
            this.head = (this.tail = 0);
        }

    }

    void insert(LongPair newEntry) {
        if (this.tail == this.entries.length) {
            // Compact in place when at least half the slots are free, otherwise grow
            LongPair[] target;
            // Compacting only when head exceeds half of tail makes the live block shorter than the
            // gap, so the copy never overlaps. With head 12 and tail 20, 8 entries move to slots
            // 0-7; with head 5 the array instead grows to 45 slots.
            if (this.head * 2 > this.tail) {
                target = this.entries;
            } else {
                target = new LongPair[(this.tail - this.head) * 3];
            }

            for (int i = 0; i < this.tail - this.head; ++i) {
                target[i] = this.entries[this.head + i];
                this.entries[this.head + i] = null;
            }

            this.entries = target;
            this.tail -= this.head;
            this.head = 0;
        }

        int pos = this.tail++;

        while (pos > this.head && this.entries[pos - 1].first > newEntry.first) {
            this.entries[pos] = this.entries[pos - 1];
            --pos;
        }

        this.entries[pos] = newEntry;
    }

    boolean isEmpty() {
        return this.head == this.tail;
    }

    int size() {
        return this.tail - this.head;
    }

    public long latestTime() {
        return this.tail == this.head ? -1125899906842624L : this.entries[this.tail - 1].first;
    }
}
