package prirono.collect.util;

/** <p>The object a {@link HashMap} stores in place of a null key.
 */
final class NullKeySentinel {
}
