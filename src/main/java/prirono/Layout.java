package prirono;

/**
 * The frame that LayoutNodes are placed in.
 */
final class Layout {
    final Coordinates coordinates;

    Layout(Coordinates coordinates) {
        this.coordinates = coordinates;
    }
}
