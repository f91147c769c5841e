/*
 * Told of a status change, given both the old and new status bytes.
 */
package prirono.osa2.listeners;

public interface StatusChangedListener {
    void statusChanged(byte oldStatus, byte newStatus);
}
