/*
 * Holds the status line of an HTTP response (protocol version, numeric status code and optional
 * reason phrase) on top of the header fields kept by HttpMessage. It is built directly, copied, or
 * parsed from a byte input or byte array. writeStartLine and getStatusLine render it back, and a
 * missing reason is filled in with the standard one for the code. getContentLength decides from
 * the request method and the status how much body follows the header. A new header defaults to
 * HTTP/1.1 200 with no reason.
 */
package prirono;

import java.io.IOException;

public final class HttpResponseHeader extends HttpMessage
{
    private String protocol = "HTTP/1.1";
    private int statusCode = 200;
    private String reason;

    public HttpResponseHeader()
    {
    }

    public HttpResponseHeader(int statusCode, String reason)
    {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public HttpResponseHeader(HttpResponseHeader other)
    {
        super(other);
        protocol = other.protocol;
        statusCode = other.statusCode;
        reason = other.reason;
    }

    public HttpResponseHeader(prirono.util.AbstractByteInput in) throws HttpParseException, IOException
    {
        parse(in);
    }

    public HttpResponseHeader(byte[] bytes) throws HttpParseException
    {
        parseBytes(bytes);
    }

    // Status-Line = HTTP-Version SP Status-Code SP Reason-Phrase CRLF; the reason may hold spaces.
    @Override
    protected void parse(prirono.util.AbstractByteInput in) throws HttpParseException, IOException
    {
        String line = readStartLine(in).trim();
        // The version ends at the first space, so a line without any space, such as "HTTP/1.1", is
        // rejected.
        int sp1 = line.indexOf(' ');
        if (sp1 < 0)
            throw new HttpParseException("Bad http status line: " + line);
        protocol = line.substring(0, sp1);
        int sp2 = line.indexOf(' ', sp1 + 1);
        // Example: "HTTP/1.0 404 Not Found" gives code "404" and reason "Not Found". In "HTTP/1.0
        // 200" there is no second space, so the code is the rest of the line and reason stays
        // null.
        String code = sp2 < 0 ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
        try
        {
            statusCode = Integer.parseInt(code.trim());
        }
        catch (NumberFormatException e)
        {
            // A non-numeric code, as in "HTTP/1.1 OK", fails here with the whole line in the
            // message.
            throw new HttpParseException("Bad http status code: " + line);
        }
        reason = sp2 < 0 ? null : line.substring(sp2 + 1).trim();
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    /** The reason phrase, or the standard one of the status code when none was given. */
    public String getReasonPhrase()
    {
        return reason != null ? reason : HttpMisc.statusReason(statusCode);
    }

    /**
     * The length of the body that follows this response to a request of the given method: none
     * after HEAD or with a 1xx, 204 or 304 status, unknown (-1) when chunked, else Content-Length.
     */
    public long getContentLength(String requestMethod)
    {
        // statusCode / 100 == 1 covers 100 to 199. A 304 reply to a GET thus gives 0 even when it
        // carries a Content-Length field.
        if ("HEAD".equalsIgnoreCase(requestMethod) || statusCode / 100 == 1 || statusCode == 204 || statusCode == 304)
            return 0;
        // Example: a chunked 200 reply gives -1, since no byte count is known before the chunks
        // are read.
        return isChunked() ? -1 : getContentLength();
    }

    public String getStatusLine()
    {
        return protocol + " " + statusCode + " " + getReasonPhrase();
    }

    public void setProtocol(String protocol)
    {
        this.protocol = protocol;
    }

    @Override
    public String getProtocolVersion()
    {
        return protocol;
    }

    @Override
    protected void writeStartLine(prirono.util.AbstractTextAppender out)
    {
        // Unlike a request line, the status line always has all three parts.
        out.appendNullable(protocol).appendChar(' ').appendNullable(Integer.toString(statusCode))
            .appendChar(' ').appendNullable(getReasonPhrase()).appendNullable("\r\n");
    }

    @Override
    public boolean isRequest()
    {
        return false;
    }
}
