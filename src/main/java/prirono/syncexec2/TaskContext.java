/*
 * Empty interface; WorkerTask keeps one as its protected context.
 */
package prirono.syncexec2;

public interface TaskContext {
}
