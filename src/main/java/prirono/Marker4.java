/*
 * Empty interface that declares no members.
 */
package prirono;

public interface Marker4 {
}
