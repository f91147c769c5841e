package prirono;

import prirono.util.IdleLatch;

/**
 * Moves a MovedListener's queued data on; signal wakes it when data arrives.
 */
final class Mover {
    final IdleLatch signal = new IdleLatch();
}
