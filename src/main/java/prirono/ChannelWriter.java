/*
 * Marks a channel writer as a source of sync events; it adds no members.
 */
package prirono;

import prirono.syncexec2.SyncEvents;

public interface ChannelWriter extends SyncEvents {
}
