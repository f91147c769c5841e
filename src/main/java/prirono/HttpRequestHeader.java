/*
 * Holds the start line of an HTTP request (method, target path and protocol version) on top of the
 * header fields kept by HttpMessage. It is filled either through its constructors and setters or
 * by parsing a start line from a byte input or byte array. writeStartLine renders it back as the
 * method, the path and, if present, the version, ended by CRLF. A new header defaults to GET /
 * HTTP/1.1. A parsed request line without a version leaves protocol null, so the line written back
 * then has no version.
 */
package prirono;

import java.io.IOException;

public final class HttpRequestHeader extends HttpMessage
{
    private String method = "GET";
    private String path = "/";
    private String protocol = "HTTP/1.1";

    public HttpRequestHeader()
    {
    }

    public HttpRequestHeader(String method, String path, String protocol)
    {
        this.method = method;
        this.path = path;
        this.protocol = protocol;
    }

    /**
     * Header fields are copied by the superclass copy constructor, then the three start-line
     * parts.
     */
    public HttpRequestHeader(HttpRequestHeader other)
    {
        super(other);
        method = other.method;
        path = other.path;
        protocol = other.protocol;
    }

    /**
     * IOExceptions from the input pass straight through to the caller.
     */
    public HttpRequestHeader(prirono.util.AbstractByteInput in) throws HttpParseException, IOException
    {
        parse(in);
    }

    public HttpRequestHeader(byte[] bytes) throws HttpParseException
    {
        parseBytes(bytes);
    }

    // Request-Line = Method SP Request-URI SP HTTP-Version CRLF; a missing version is HTTP/0.9.
    @Override
    protected void parse(prirono.util.AbstractByteInput in) throws HttpParseException, IOException
    {
        // Trimming first keeps leading blanks from giving an empty first part, and runs of spaces
        // or tabs count as one separator. Example: "POST /write/3 HTTP/1.0" gives three parts,
        // while "GET /x" gives two and a null protocol.
        String[] parts = readStartLine(in).trim().split("[ \t]+");
        if (parts.length < 2 || parts.length > 3)
            throw new HttpParseException("Bad http request line: " + String.join(" ", parts));
        method = parts[0];
        path = parts[1];
        protocol = parts.length == 3 ? parts[2] : null;
    }

    public String getMethod()
    {
        return method;
    }

    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getPath()
    {
        return path;
    }

    /** The path of the request target without its query. */
    public String getFilePath()
    {
        // Example: "/read/2?x=1" gives "/read/2", and a path without '?' comes back whole.
        int q = path.indexOf('?');
        return q < 0 ? path : path.substring(0, q);
    }

    public boolean isGet()
    {
        // Case-insensitive, so a parsed "get" also counts as GET.
        return "GET".equalsIgnoreCase(method);
    }

    public boolean isPost()
    {
        return "POST".equalsIgnoreCase(method);
    }

    /** Sets the User-Agent the log sender also sends, unless one is set already. */
    public void addDefaultUserAgent()
    {
        if (!hasHeader(HeaderName.USER_AGENT))
            setHeaderValue(HeaderName.USER_AGENT, "Prirono/4.0");
    }

    public void setPath(String path)
    {
        this.path = path;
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
        out.appendNullable(method).appendChar(' ').appendNullable(path);
        // With a null protocol the line ends right after the path, without a trailing space.
        if (protocol != null)
            out.appendChar(' ').appendNullable(protocol);
        out.appendNullable("\r\n");
    }

    @Override
    public boolean isRequest()
    {
        return true;
    }
}
