package prirono.syncexec2;

/* marker interface */
public interface SyncParticipant {
}
