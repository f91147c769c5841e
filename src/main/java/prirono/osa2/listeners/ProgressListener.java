/*
 * Callback that is handed a progress value as an int.
 */
package prirono.osa2.listeners;

public interface ProgressListener {
    void gotProgress(int progress);
}
