package prirono.syncexec2;

/* A participant is stopped through its registry (StartOnceHandler gets it from StoppableBase) */
public interface SyncParticipant extends ShutdownRegistry {
}
