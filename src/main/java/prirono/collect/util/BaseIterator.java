package prirono.collect.util;

/** <p>The iterator of an {@link IndexedList}.
 */
public interface BaseIterator extends BasicIterator {
}
