package prirono.syncexec2;

/* marker interface */
public interface Stoppable extends ShutdownRegistry {
}
