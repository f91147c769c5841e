/*
 * Reads one HTTP message at a time from a DataReader. readHeader finds the blank line that ends
 * the header, parses it as a request or response, and picks a body state. readBody then pulls body
 * bytes according to that state, and returns -1 at the end of a chunked or fixed-length body, when
 * state goes back to 0. State 1 reads with no length limit, states 2 and 3 go through
 * ChunkedBodyParser, and state 4 counts bytes against the content length. scanOffset stops repeat
 * searches from scanning bytes that were already checked.
 */
package prirono;

public final class HeaderReader
{
    /**
     * CR LF CR LF, the empty line that ends an HTTP header block.
     */
    private static final byte[] CRLF_CRLF =
    { 13, 10, 13, 10 };
    private HttpMessage header;
    private int state = 0;
    private int bytesRead = 0;
    /**
     * -1 means the header gave no content length.
     */
    private long bodyLength = -1L;
    private int scanOffset = 0;
    private final boolean requestMode;
    private final prirono.util.DataReader source;
    private final int maxHeaderSize;
    private final ChunkedBodyParser bodyReader;

    /**
     * Applies the framing of the given message only while no header has been parsed, and reports
     * whether it did; the header field itself stays unset.
     */
    public boolean beginIfIdle(HttpMessage message)
    {
        boolean bool = false;
        if (header == null)
        {
            applyHeaderFraming(message, false);
            bool = true;
        }
        return bool;
    }

    private void applyHeaderFraming(HttpMessage message, boolean isHead)
    {
        // HEAD responses, requests without a length or chunking, and 1xx, 204 or 304 responses have
        // no body. With a zero length, state stays 0.
        bodyLength = message.getContentLength();
        if (isHead)
            bodyLength = 0L;

        else if (bodyLength == -1L)
            if (requestMode)
            {
                if (!message.isChunked())
                    bodyLength = 0L;
            }
            else
            {
                int i = ((HttpResponseHeader) message).getStatusCode();
                if (((i >= 100) && (i < 200)) || (i == 204) || (i == 304))
                    bodyLength = 0L;
            }

        // A length still at -1 here, for example a 200 response with neither Content-Length nor
        // chunking, is not zero, not chunked and not positive, so it gets state 1.
        if (bodyLength != 0L)
            if (message.isChunked())
                state = 2;
            else if (bodyLength > 0L)
                state = 4;
            else {
                state = 1;
            }
    }

    public int readBody(prirono.util.OctoBuffer buffer, int i)
        throws prirono.util.ChainedException
    {
        int read = 0;
        // i is the most bytes to read in this call and must not be negative.
        Assert.logAssertion(i >= 0);
        int end;
        switch (state)
        {

            case 1:
                read = buffer.readFrom(source, i);
                break;
            // Falls through to case 3, so the first chunked read takes the same path as later
            // ones.
            case 2:
                state = 3;
            case 3:
                read = bodyReader.read(buffer, i, header);
                // The chunk parser returns -1 at the end of the body; state 0 lets readHeader
                // parse the next message.
                if (read == -1)
                    state = 0;
                break;
            case 4:
                end = 0;
                // When the body is complete, -1 is returned once and the counter is reset; a
                // further call finds state 0, matches no case and returns 0.
                if (bodyLength == bytesRead)
                {
                    bytesRead = 0;
                    state = 0;
                    end = -1;
                    return end;
                }
                // Example: bodyLength 100, bytesRead 90, i 50 gives toRead 10, so the read never
                // goes past the body into the next message.
                int toRead = (int) Math.min(bodyLength - bytesRead, i);
                read = buffer.readFrom(source, toRead);
                bytesRead += read;
        }

        return read;
    }

    public HttpMessage readHeader(boolean isHead)
            throws prirono.util.ChainedException
    {
        HttpMessage message = null;
        // While a body is still being read, the state is not 0 and the method returns null without
        // touching the source.
        if (state == 0)
        {
            // The search begins at scanOffset, the point left by the previous failed search.
            int end = source.indexOf(CRLF_CRLF, scanOffset);
            if (end > -1)
            {
                scanOffset = 0;
                // end + 4 takes the terminator too, so the source is left at the first body byte.
                byte[] bytes = source.readBytes2(end + 4);

                if (requestMode)
                    header = new HttpRequestHeader(bytes);
                else header = new HttpResponseHeader(bytes);
                applyHeaderFraming(header, isHead);
                message = header;
            } else
            {
                // Backing up 4 bytes lets a terminator split across two reads still be found; with
                // 10 bytes available the next search starts at 6. Example: with maxHeaderSize
                // 8192, 8197 buffered bytes and no terminator give 8193 and throw.
                scanOffset = Math.max(source.available() - 4, 0);
                if (scanOffset > maxHeaderSize)
                    throw new prirono.util.ChainedException("Header too large ("
                            + scanOffset + " bytes)");
            }
        }
        return message;
    }

    public HeaderReader(prirono.util.DataReader source, boolean requestMode, int maxHeaderSize)
    {
        this.requestMode = requestMode;
        this.source = source;
        this.maxHeaderSize = maxHeaderSize;
        bodyReader = new ChunkedBodyParser(source);
    }

    public int getState()
    {
        return state;
    }
}
