/*
 * Declares what a running task gets from its host: logging with an optional spam filter,
 * cancellation, state, naming and a clock.
 */
package prirono;

public interface TaskContext {
    void log(Object source, String tag, int level, String msg);

    void log(Object source, String tag, int level, String msg, Object spamFilterObj);

    void cancel();

    void setState(int level);

    void addTask(HostResolver2 ctx);

    void addListener(LogConfig from);

    String getName();

    long now();
}
