/*
 * Result handler with one extra readiness query, isReady3.
 */
package prirono;

public interface ReadyCheck extends ResultHandler {
    boolean isReady3();
}
