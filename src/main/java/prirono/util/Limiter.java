/*
 * Declares a reset method and a tryAcquire check that returns a boolean.
 */
package prirono.util;

public interface Limiter {
    void reset();

    boolean tryAcquire();
}
