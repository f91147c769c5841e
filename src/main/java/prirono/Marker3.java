/*
 * A final class with no members, usable only as a distinct type.
 */
package prirono;

public final class Marker3 {}
