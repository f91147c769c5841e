package prirono;

/**
 * Identifies a network-visible entry point within the program.
 */
public interface Endpoint2
{
    /**
     * obtain the next timestamp this channel expects to time out.
     *
     * @return a wakeup timestamp
     */
    long getId();

    void addListener(LogSink output);

    /**
     * Returns a textual description of this endpoint.
     */
    String getName();

    ConnectionOptions getEndpoint();
    
}
