package prirono;

/**
 * The time samples of one direction, in the order they were taken: (local time, server time)
 * pairs in elements[head..tail). elements[tail] holds the point that extendTo projects to a
 * deadline.
 */
public final class SampleBuffer {
    LongPair[] elements = new LongPair[16];
    // Samples are only added, so head stays at the first one.
    int head;
    int tail;

    void add(LongPair point) {
        if (tail + 1 >= elements.length) {
            LongPair[] grown = new LongPair[elements.length * 2];
            System.arraycopy(elements, 0, grown, 0, tail);
            elements = grown;
        }
        elements[tail++] = point;
    }

    /** The samples and the extension point: indices head..tail. */
    int size() {
        return tail - head + 1;
    }

    /** Local time of the latest sample, or 0 without samples. */
    long lastTime() {
        return tail > head ? elements[tail - 1].first : 0L;
    }

    /** Two samples are the least a line can be drawn through. */
    boolean isTooShort() {
        return tail - head < 2;
    }

    /** The latest sample moved to the deadline at rate 1, stored behind the samples. */
    void extendTo(long deadline) {
        if (tail > head) {
            LongPair last = elements[tail - 1];
            elements[tail] = new LongPair(deadline, last.second + deadline - last.first);
        }
    }
}
