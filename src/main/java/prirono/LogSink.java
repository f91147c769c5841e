package prirono;

/**
 * Methods of a listener of the log events
 * 
 */
public interface LogSink {
    /** Flushes the output */
    public void flush();

    /** Writes an entry to the output */
    public void write(ByteSink entry);

    /**
     * Closes the output
     */
    public void close();

    /**
     * Called after the log mask changed
     */
    public void reload();
}
