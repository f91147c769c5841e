package prirono;

/**
 * The origin of a layout and the width of each of its rows.
 */
final class Coordinates {
    final int originX;
    final int originY;
    // Width per row from originY down; rows past the last entry take the last width.
    private final int[] widths;

    Coordinates(int originX, int originY, int[] widths) {
        this.originX = originX;
        this.originY = originY;
        this.widths = widths;
    }

    int widthAt(int row) {
        int i = Math.min(Math.max(row - originY, 0), widths.length - 1);
        return widths[i];
    }
}
