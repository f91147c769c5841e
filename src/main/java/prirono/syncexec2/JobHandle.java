package prirono.syncexec2;

/**
 * What the application object hands back for a submitted job.
 */
public interface JobHandle {
}
