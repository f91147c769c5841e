/*
 * Marker interface combining Startable and SyncParticipant without adding members.
 */
package prirono.syncexec2;

import prirono.Startable;

public interface SyncEvents extends Startable, SyncParticipant {

	
}
