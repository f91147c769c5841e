/*
 * Read side of a connection: reads into an OctoBuffer, reports end of input, and adds or removes
 * read handlers.
 */
package prirono;

public interface ConnectionEndpoint extends prirono.syncexec2.Listener {
    int readUpTo(prirono.util.OctoBuffer dst, int len);

    void installReadHandler(Stoppable listener);

    int readBytes(prirono.util.OctoBuffer dst);

    void removeReadHandler(Stoppable listener);

    boolean atEnd();
}
