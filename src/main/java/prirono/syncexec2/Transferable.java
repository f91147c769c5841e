/*
 * Builds the CachedResult that a given SyncTSComponent keeps in its result cache.
 */
package prirono.syncexec2;

public interface Transferable {
    CachedResult createFor(SyncTSComponent component);
}
