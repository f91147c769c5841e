package prirono.collect.util;

/** <p>A collection whose elements can be removed.
 */
public interface BaseCollection extends Collection, RemovableQueue {
}
