package prirono;

/**
 * A caption attached to a LayoutNode.
 */
final class Caption {
}
