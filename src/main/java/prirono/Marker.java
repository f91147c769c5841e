/*
 * Declares an empty interface with no methods or constants.
 */
package prirono;

public
interface Marker {
}
