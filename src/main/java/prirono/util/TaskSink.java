package prirono.util;

/**
 * Takes tasks to run later.
 */
public interface TaskSink {
    boolean post(Runnable task);
}
