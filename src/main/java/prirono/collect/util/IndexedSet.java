package prirono.collect.util;

/** <p>A set: a collection holding each key once.
 * @see HashObjectSet
 * @see SortedObjectSet
 * @see HashArraySet */
public interface IndexedSet extends Collection {
}
