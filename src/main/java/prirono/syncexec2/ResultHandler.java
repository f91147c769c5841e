/*
 * Single-method callback that is handed the SyncStatus an operation ends with.
 */
package prirono.syncexec2;

public interface ResultHandler {
    void onResult(SyncStatus result);
}
