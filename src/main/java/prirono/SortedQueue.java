/*
 * Fixed-size array of LongPair samples, ordered by first after XOR with mask, with head and tail
 * pointing at the ends. insert drops a sample whose key is below the tail's, and before appending
 * it pops earlier samples that NtpClock.interpolateSample shows to be passed.
 */
package prirono;

public final class SortedQueue
{
    LongPair head;
    LongPair tail;
    final LongPair[] elements;
    long mask;
    int lastIndex;

    void reverseElements()
    {
        // Example: with lastIndex 4 the loop runs for i 1 and 0, swapping 1 with 3 and 0 with 4;
        // the middle element stays.
        for (int i = (lastIndex - 1) / 2; i >= 0; i--)
        {
            LongPair p = elements[i];

            elements[i] = elements[(lastIndex - i)];

            elements[(lastIndex - i)] = p;
        }

        head = elements[0];
        tail = elements[lastIndex];
    }

    SortedQueue(int capacity, long mask)
    {
        // One slot more than capacity; lastIndex -1 means the queue is empty.
        elements = new LongPair[capacity + 1];

        this.mask = mask;
        lastIndex = -1;
    }

    void insert(LongPair p)
    {
        if (lastIndex < 0)
        {
            elements[(lastIndex = 0)] = p;
            tail = p;
            head = p;
        }

        else
        {
            if ((p.first ^ mask) < (elements[lastIndex].first ^ mask)) return;

            // The last element is popped while the value interpolated from its predecessor toward
            // p, at the last element's first, is at least that element's second; at least one
            // element is always kept.
            while ((lastIndex > 0)
                    && ((NtpClock.interpolateSample(elements[(lastIndex - 1)],
                        elements[lastIndex].first, p) ^ mask) >= (elements[lastIndex].second ^ mask)))
                lastIndex -= 1;

            elements[(++lastIndex)] = p;
            tail = p;
        }
    }
}
