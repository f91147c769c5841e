package prirono.collect.util;

/** <p>
 * A map iterator is a iterator for maps. In addition to {@link BasicIterator} it also has abilities to return values.
 */
public interface MMapIterator extends IMapIterator, BasicIterator {
	
    /** <p>An empty iterator.
     */
    public static final MMapIterator EMPTY = EmptyMapIterator.INSTANCE;


}
