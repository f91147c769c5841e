/*
 * Holds a port and three flags, and renders them as a text tag and as a small bit value.
 */
package prirono;

public final class ProtocolFlags
{
    final int port;
    final boolean pipelined;
    final boolean direct;
    final boolean authenticated;

    ProtocolFlags(int port, boolean pipelined, boolean direct, boolean authenticated)
    {
        this.port = port;
        this.pipelined = pipelined;
        this.direct = direct;
        this.authenticated = authenticated;
    }

    @Override
    public String toString()
    {
        // Example: port 80, pipelined, direct and not authenticated give "http80p+".
        prirono.util.AbstractTextAppender text = new prirono.util.CharArray("http")
                .appendInteger(port);
        if (pipelined)
            text.appendChar('p');
        if (!direct)
            text.appendChar('d');
        if (authenticated)
            text.appendChar('a');

        return text.appendChar('+').toString();
    }

    int getFlagBits()
    {
        // 4 is direct, 2 is not authenticated and 1 is not pipelined; for example direct,
        // unauthenticated and pipelined gives 6.
        return (direct ? 4 : 0) + (authenticated ? 0 : 2)
                + (!pipelined ? 1 : 0);
    }
}
