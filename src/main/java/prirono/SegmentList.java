package prirono;

/**
 * The segments on one side of a moved stream.
 */
final class SegmentList {
}
