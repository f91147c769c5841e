package prirono;

/**
 * The handler of a MovedListener's stream.
 */
final class MovedStreamHandler extends MoveHandler {
    final MovedListener owner;

    MovedStreamHandler(MovedListener owner) {
        this.owner = owner;
    }
}
