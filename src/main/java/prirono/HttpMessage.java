package prirono;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import prirono.collect.util.HashMap;
import prirono.collect.util.IMapIterator;

public abstract class HttpMessage
{
    protected prirono.util.ByteSequence body = null;
    protected final HashMap headers;
    protected final HashMap pragmas;

    protected final void writeHeaders(prirono.util.AbstractTextAppender out)
    {
        writeStartLine(out);
        IMapIterator headerIterator = headers.mapIterator();
        while (headerIterator.hasNext2())
        {
            HeaderName headername = (HeaderName) headerIterator.next();
            // The stored value is never written as is. contentLengthHeader drops it for chunked
            // messages or invalid values.
            if (HeaderName.CONTENT_LENGTH.sameName(headername))
                out.appendNullable(contentLengthHeader());
            else
            {
                String value = (String) headerIterator.currentValue();
                out.appendNullable(headername.name).appendNullable(": ").appendNullable(value).appendNullable("\r\n");
            }
        }
        IMapIterator pit = pragmas.mapIterator();
        while (pit.hasNext2())
        {
            String key = (String) pit.next();
            String value = (String) pit.currentValue();
            if (value != null)
                out.appendNullable("Pragma: ").appendNullable(key).appendChar('=').appendNullable(value).appendNullable("\r\n");
            else
                out.appendNullable("Pragma: ").appendNullable(key).appendNullable("\r\n");
        }
        out.appendNullable("\r\n");
    }

    public final void parseHeaderValues(String header)
    {
        // Parse stuff like this: blah, asdf=-1 , koko = "jalla,balloo" haha , 
        for (int i = 0; i < (header.length()); )
        {
            int commaIdx = header.indexOf(',', i);
            if (commaIdx < 0)
                commaIdx = header.length();
            int eqIdx = header.indexOf('=', i);
            if (eqIdx < 0 || commaIdx < eqIdx)
                addPragma(header.substring(i, commaIdx));
            else
            {
                // look for quotes.
                int quote1Idx = header.indexOf('\"', eqIdx);
                if (quote1Idx >= 0 && quote1Idx < commaIdx)
                {
                    int quote2Idx = header.indexOf('\"', quote1Idx + 1);
                    // Without a closing quote, the item ends at the first comma after the '=' as
                    // usual.
                    if (quote2Idx >= 0)
                    {
                        commaIdx = header.indexOf(',', quote2Idx + 1);
                        if (commaIdx < 0)
                            commaIdx = header.length();
                    }
                }
                String value = header.substring(eqIdx + 1, commaIdx);
                setPragma(header.substring(i, eqIdx), value);
            }
            i = commaIdx + 1;
        }
    }

    protected final String contentLengthHeader()
    {
        // A chunked message must not also carry Content-Length, since the chunks give the length.
        if (isChunked())
            return ("");
        else
        {
            String lenstr = getHeader(HeaderName.CONTENT_LENGTH);
            if (lenstr == null && body == null)
                return "";
            else if (lenstr == null)
                return "Content-Length: " + body.length() + "\r\n";
            long len;
            try
            {
                len = Long.parseLong(lenstr);
            }
            catch (NumberFormatException nfe)
            {
                Logger.log((Object) ("Content-Length could not parse '" + lenstr + "', setting it to -1"), 12, "HttpHeader");
                len = -1;
            }
            // A negative or unparsable length is left out rather than sent. The empty string makes
            // appendNullable write nothing.
            if (len < 0)
            {
                Logger.log((Object) "Content-Length is < 0, setting it to nothing.", 15, "HttpHeader");
                return "";
            }
            else
                return "Content-Length: " + lenstr + "\r\n";
        }
    }

    /** Returns the entire http header as a string, including pragmas.
    */
    @Override
    public final String toString()
    {
        prirono.util.CharArray cb = new prirono.util.CharArray(120 + 20 * pragmas.size() + 30 * headers.size());
        writeHeaders(cb);
        // The body itself is not included, only its size.
        if (getBodyLength() > 0)
            cb.appendNullable("+ Data: " + getBodyLength() + " bytes.");
        return (cb.toString());
    }

    protected final String readStartLine(prirono.util.AbstractByteInput in) 
        throws HttpParseException, EOFException, IOException
    {
        prirono.util.CharArray cb = new prirono.util.CharArray(64);
        String result;
        // Skips blank lines before the start line. The result keeps its line terminator.
        do
        {
            result = readLine(in, cb);
        }
        while (result.trim().length() == 0);
        // The start line is line 1, so header lines are numbered from 2.
        readHeaderBlock(in, cb, 2);
        return (result);
    }

    /** Gets all pragmas of the header as a comma separated list, each written
     * as "pragma=value" or just "pragma" if it has no value.
     */
    public final String valuesString()
    {
        prirono.util.CharArray result = new prirono.util.CharArray(15*pragmas.size());
        IMapIterator mit = pragmas.mapIterator();
        while (mit.hasNext2())
        {
            String key = (String) mit.next();
            String value = (String) mit.currentValue();
            if (value != null)
                result.appendNullable(key).appendChar('=').appendNullable(value);
            else
                result.appendNullable(key);
            // Checked again to avoid a trailing separator. Example: a without value and b=1 give
            // "a, b=1".
            if (mit.hasNext2())
                result.appendNullable(", ");
        }
        return result.toString();
    }

    protected HttpMessage()
    {
        headers = new HashMap(7);
        pragmas = new HashMap(7);
    }

    protected HttpMessage(HttpMessage other)
    {
        // The maps are copied but the body object is shared with the other message.
        headers = new HashMap(other.headers);
        pragmas = new HashMap(other.pragmas);
        body = other.body;
    }

    public final void normalizeConnection()
    {
        // Remove proxy-connection header.
        removeHeader(HeaderName.PROXY_CONNECTION);

        // Remove keep-alive or close from the Connection header.
        String conn = getHeader(HeaderName.CONNECTION);
        if (conn != null)
        {
            // Quick first pass.
            if (conn.equalsIgnoreCase("close") || conn.equalsIgnoreCase("keep-alive"))
                removeHeader(HeaderName.CONNECTION);
            else if (conn.indexOf(',') >= 0)
            {
                // a list of connection tokens, i.e. "keep-alive, close"
                String[] alts = prirono.util.CharsetUtil.split(conn, ',', false);
                // must remove all keep-alive and close tokens
                boolean anyfound = false;
                // Capacity for the kept tokens, each plus ", ". For example, "keep-alive, Upgrade"
                // becomes "Upgrade".
                int skiplen = 0;
                for (int i = 0; i < alts.length; i++)
                {
                    String s = alts[i].trim();
                    if (s.equalsIgnoreCase("close") || s.equalsIgnoreCase("keep-alive"))
                    {
                        alts[i] = null;
                        anyfound = true;
                    }
                    else
                        skiplen += (s.length() + 2);
                }
                // If no token was removed the header is left as it was.
                if (anyfound)
                {
                    prirono.util.CharArray newcons = new prirono.util.CharArray(skiplen);
                    for (int i = 0, n = alts.length; i < n; i++)
                        if (alts[i] != null)
                        {
                            if (!newcons.isEmpty())
                                newcons.appendNullable(", ");
                            newcons.appendNullable(alts[i]);
                        }

                    setHeaderValue(HeaderName.CONNECTION, newcons.toString());
                }
            }
        }
    }

    /**
     * Gets a header value parsed as a date, or null if it is missing or cannot be parsed.
     * Parsing might be expensive, so cache the value if needed to gain performance.
     */
    public final prirono.util.DateTimeValue getDateHeader(HeaderName headerName)
    {
        prirono.util.DateTimeValue result = null;
        String value = getHeader(headerName);
        if (value != null)
        {
            // Parse failures are swallowed and give null.
            try
            {
                result = HttpMisc.parseDate(value);
            }
            catch (prirono.util.ChainedException hpe)
            {
            }
        }
        return (result);
    }

    public final prirono.util.CharSource getBodyReader() throws prirono.util.ChainedException
    {
        if (body == null)
            return prirono.util.StringCharSource.EMPTY;
        prirono.util.DataReader dis = body.view();

        // Do transfer decoding here if needed, i.e. unzip data
        String cenc = getHeader(HeaderName.CONTENT_ENCODING);
        if (cenc != null)
        {
            if (cenc.equalsIgnoreCase("gzip") || cenc.equalsIgnoreCase("x-gzip"))
                try
                {
                    // The gzip body is decompressed fully into memory, with 10 MiB (10,485,760
                    // bytes) passed as the size bound.
                    dis = prirono.util.FileIo.readAll(prirono.util.InputStreamWrapper.wrap(new GZIPInputStream(dis.readRecord())), 1024 * 1024 * 10);
                }
                catch (IOException e)
                {
                    throw new prirono.util.ChainedException("Cannot unzip body: " + e.getMessage());
                }
            else if (!cenc.equalsIgnoreCase("identity"))
                throw new prirono.util.ChainedException("Unknown Content-Encoding: " + cenc);
        }

        String conttype = getContentType();
        // A charset can only be given as a parameter, so decoding with it is tried only when the
        // type has a ';'.
        if (conttype != null && conttype.indexOf(';') >= 0)
            try
            {
                // Decode using the charset given in the content type.
                return prirono.util.AbstractByteReader.decode(conttype, dis);
            }
            catch (UnsupportedEncodingException uee)
            {
                throw new prirono.util.ChainedException("Unknown charset in content-type: " + conttype);
            }
        else
            return prirono.util.AbstractByteReader.decode(dis);
    }

    public final prirono.util.OctoBuffer toBytes()
    {
        // Same estimate as toString, plus room for the body.
        final prirono.util.OctoBuffer ob = new prirono.util.OctoBuffer(120 + 20 * pragmas.size() + 30 * headers.size() + getBodyLength());
        writeTo(ob);
        return ob;
    }

    public final void addHeader(HeaderName headerName, String value)
    {
        if (HeaderName.PRAGMA.sameName(headerName))
            parseHeaderValues(value);
        else if (HeaderName.HOST.sameName(headerName))
            setHost(value);
        else
        {
            String old = (String) headers.get(headerName);
            if (old == null)
                headers.put(headerName, value.trim());
            else
                headers.put(headerName, old + "," + value.trim());
        }
    }

    
    protected static String readLine(prirono.util.AbstractByteInput in, prirono.util.CharArray cb) 
        throws HttpParseException, IOException
    {
        cb.clear();
        while (true)
        {
            int ch = in.read();
            // A partial line at end of stream is an error, not a short last line.
            if (ch < 0)
            {
                if (cb.length() == 0)
                    Logger.log((Object) "Stream closed before reading any bytes of http header", 12, "HttpHeader");
                else
                    Logger.log((Object) ("Reading next http line failed after " + cb.length() +
                        " bytes: [\n" + cb.toString() + "]"), 10 | 128, "HttpHeader");
                throw new HttpParseException("EOF reached: not a full http line.");
            }
            cb.appendChar2((char) ch);
            // Only '\n' ends a line. The '\r' stays in the returned text, so callers trim.
            if (ch == '\n')
                break;      // Do not allow raw '\r' line delimitors!
            // Checked after appending, so a line of up to 8192 characters, newline included, is
            // accepted.
            if (cb.length() > 8192)
                throw new HttpParseException("Http line is longer than allowed (8192 bytes): " +
                    cb.toString());
        }
        return cb.toString();
    }

    /** Returns the value of the Content-Length header, or -1 if no such header exists.
    */
    public final long getContentLength()
    {
        String clen = getHeader(HeaderName.CONTENT_LENGTH);
        if (clen == null)
            if (getProtocolVersion() != null && getProtocolVersion().startsWith("RTSP/"))
                return 0;
            else
                return -1;
        else
            try
            {
                return (prirono.util.ConfigParser.parseLong(clen));
            }
            catch (prirono.util.ChainedException hpe)
            {
                // Keeps the latest parse failure so the final log reports it.
                Throwable han = hpe;
                // maybe this is a sjaack string, like this: "38199, 38199" ?
                if (clen.indexOf(',') >= 0)
                {
                    // Accepts a repeated value such as "38199, 38199". Zeros are skipped, so "0,
                    // 120" gives 120, while "10, 20" gives -1.
                    String[] vals = prirono.util.CharsetUtil.split(clen, ',', false);
                    if (vals.length > 0)
                    {
                        try
                        {
                            long first = prirono.util.ConfigParser.parseLong(vals[0]);
                            for (int i = 1; i < vals.length; i++)
                            {
                                long other = prirono.util.ConfigParser.parseLong(vals[i]);
                                if (first != other && other != 0)
                                {
                                    if (first != 0)
                                    {
                                        Logger.log((Object) ("Content-Length not valid: '" + clen + "'. Multple different values\n" + this), 5, "HttpHeader");
                                        return -1;
                                    }
                                    else
                                        first = other;
                                }
                            }
                            Logger.log((Object) ("Content-Length not valid: '" + clen + "'. Returns the value before ','\n" + this), 12, "HttpHeader");
                            return first;
                        }
                        catch (prirono.util.ChainedException hpe2)
                        {
                            han = hpe2;
                        }
                    }
                }
                Logger.logFull(han, "Content-Length not valid: '" + clen + "'. Returns -1.\n" + this, 5, "HttpHeader");
                return -1;
            }
    }

    /** 
     Return the first option of the Content-Type header, or null if no 
     such header exists.
     */
    public final String getMimeType()
    {
        String ctype = getHeader(HeaderName.CONTENT_TYPE);
        if (ctype == null)
            return null;
        int colidx = ctype.indexOf(';');
        // colidx > 0, so a value starting with ';' is kept whole.
        if (colidx > 0)
            ctype = ctype.substring(0, colidx);
        // Interned, so the result can be compared by identity with string literals.
        return prirono.util.CharsetUtil.toLowerCase(ctype.trim()).intern();
    }

    /** Sets a valued pragma (like the Pragma header: "Pragma: pragmaName=pragmaValue").
     * An existing value of the pragma is overwritten.
     */
    public final void setPragma(String pragmaName, String pragmaValue)
    {
        if (pragmaName == null || pragmaValue == null)
            Assert.checkAssertion(false, "SetPragmaOption got nullpointer arguments.");
        pragmas.put(pragmaName.trim(), pragmaValue.trim());
    }

    /** Adds a simple pragma without value (like the Pragma header: "Pragma: pragmaName").
     */
    public final void addPragma(String pragmaName)
    {
        pragmas.put(pragmaName.trim(), null);
    }

    /**
     * Reads header lines up to the blank line. len is the number of the first line, used for
     * logging and for the line limit.
     */
    private void readHeaderBlock(prirono.util.AbstractByteInput in, prirono.util.CharArray cb, int len) 
        throws HttpParseException, IOException
    {
        String line = readLine(in, cb);
        int lineno = len;
        boolean wascomplaint = false;
        // A line of two characters or fewer is "\r\n" or "\n", the blank line that ends the block.
        while (line.length() > 2)
        {
            // Check if more lines are coming.
            while (true)
            {
                // Each header line is parsed only after the next line has been read, because that
                // next line may be a continuation starting with a space or tab. readLine always
                // returns at least "\n", so charAt(0) cannot fail.
                String parsedans = readLine(in, cb);
                if (parsedans.charAt(0) == ' ' || parsedans.charAt(0) == '\t')
                {
                    // continuation line, join it with the previous one.
                    line = line.trim() + " " + parsedans.trim();
                }
                else
                {
                    int posColon = line.indexOf(':');
                    if (posColon < 0)
                    {
                        // All Http header lines *should* have a ":"-separator.
                        wascomplaint = true;
                        Logger.log((Object) ("Dropping strange http line " + lineno + ": " + line), 12, "HttpHeader");
                    }
                    else
                    {
                        String hname = line.substring(0, posColon).trim();
                        String hvalue = line.substring(posColon + 1).trim();
                        addHeader(HeaderName.lookup(hname), hvalue);
                    }
                    int nextLineno = lineno + 1;
                    // lineno keeps counting from len, so the limit covers the start line too when
                    // called from readStartLine.
                    if (lineno > 128)
                        throw new HttpParseException("Too many lines in the http header.");
                    lineno = nextLineno;
                    line = parsedans;
                    break;      // loop again
                }
            }
        }
        if (wascomplaint)
            Logger.log((Object) ("An error was seen; the modified http header (Note: The first line is a default value):\n" + this), 12, "HttpHeader");
    }

    /** 
     Check if this connection should be kept alive after the current data has been
     transfered. A 'close' entry in the Connection or Proxy-Connection header means no
     keep-alive. A 'keep-alive' entry in the Connection header means keep-alive.
     Otherwise the connection is kept alive unless the protocol version is missing
     or HTTP/1.0.
     */
    public final boolean isKeepAlive()
    {
        boolean result = true;
        Boolean connFlag = parseConnectionFlag(getHeader(HeaderName.CONNECTION));
        Boolean proxyFlag = parseConnectionFlag(getHeader(HeaderName.PROXY_CONNECTION));
        // A close in either header wins over keep-alive. Only the first close or keep-alive token
        // of each header counts.
        if (connFlag != Boolean.FALSE && proxyFlag != Boolean.FALSE)
        {
            if (connFlag != Boolean.TRUE)
            {
                String httpMajor = getProtocolVersion();
                // Without an explicit keep-alive, a missing version or HTTP/1.0 means close. Any
                // other version keeps the connection alive.
                if (httpMajor == null || httpMajor.equalsIgnoreCase("HTTP/1.0"))
                    result = false;
            }
        }
        else
            result = false;
        return (result);
    }

    /** 
     Write the entire header to the output buffer. A terminating CRLF is
     automatically appended. 
     If the body is not empty, appends the body to the output buffer.
     <BR>If the Transfer-Encoding: chunked header is used, the body is written
     chunk-coded.
     */
    public final void writeTo(prirono.util.OctoBuffer out)
    {
        final int len = getBodyLength();
        out.reserve(120 + 20 * pragmas.size() + 30 * headers.size() + len);
        // Header text is written UTF-8 encoded.
        writeHeaders(new prirono.util.Utf8Writer(out));
        if (body != null && !body.isEmpty())
            if (isChunked())
            {
                // The whole body is sent as one chunk: a hex size line (300 bytes gives "12c"),
                // the data and CRLF, then the zero-size last chunk and an empty trailer line.
                out.writeString(Integer.toHexString(body.length()));
                out.writeCrLf();
                out.writeBytes(body);
                out.writeCrLf();
                out.writeString("0");
                out.writeCrLf();
                out.writeCrLf();
            }
            else
                out.writeBytes(body);
    }

    /** Returns the Date header parsed as a date.
    */
    public final prirono.util.DateTimeValue getDate()
    {
        return getDateHeader(HeaderName.DATE);
    }

    public final void setDate(long value)
    {
        setHeaderValue(HeaderName.DATE, HttpMisc.formatDate(value));
    }

    /** Detach the body. Usefull if you want to do your own memory management on the bodydata.
    Note that the body will be set to null.
    */
    public final prirono.util.ByteSequence detachBody()
    {
        prirono.util.ByteSequence bodyres = body;
        // The Content-Length header is left unchanged.
        body = null;
        return bodyres;
    }

    public final void setHeader(HeaderName headerName, long value)
    {
        setHeaderValue(headerName, Long.toString(value));
    }

    /** Returns http header (including the empty line) as bytes. Body is not included.
     * */
    public final prirono.util.OctoBuffer toBytesHeadersOnly()
    {
        final prirono.util.OctoBuffer ob = new prirono.util.OctoBuffer(120 + 20 * pragmas.size() + 30 * headers.size());
        writeHeaders(new prirono.util.Utf8Writer(ob));
        return ob;
    }

    public final int getBodyLength()
    {
        return body == null ? 0 : body.length();
    }

    /** Check the connection flag of the parameter string.
     @return Boolean.FALSE for close, Boolean.TRUE for keep-alive, null if neither is present.
    */
    private static Boolean parseConnectionFlag(String constr)
    {
        if (constr != null)
            for (String s : prirono.util.CharsetUtil.split(constr, ',', false))
                if (s.trim().equalsIgnoreCase("close"))
                    return (false);
                else if (s.trim().equalsIgnoreCase("keep-alive"))
                    return (true);
        return (null);
    }

    public final void updateHeader(HeaderName headerName, String value)
    {
        // A null value removes the header.
        if (value == null)
            removeHeader(headerName);
        else
            setHeaderValue(headerName, value);
    }

    /**
     * Set or replace a value, unless this header is pragma, in which case a list of pragmas is merged into 
     * the new and existing list.
     * @param hname
     * @param value
     */
    public final void setHeaderValue(HeaderName hname, String value)
    {
        Assert.logAssertion(value != null);
        if (HeaderName.PRAGMA.sameName(hname))
            parseHeaderValues(value);
        else
            headers.put(hname, value.trim());
    }

    public final void parseTrailers(prirono.util.DataReader trailers)
    {
        prirono.util.CharArray cb = new prirono.util.CharArray(64);
        try
        {
            // Trailers have no start line, so numbering starts at 1. Errors are only logged, and
            // headers parsed before the error are kept.
            readHeaderBlock(trailers.readRecord(), cb, 1);
        }
        catch (HttpParseException | IOException e)
        {
            Logger.log((Object) "Error parsing HTTP trailers", 12, "HttpHeader");
        }
    }

    public final String getContentType()
    {
        return getHeader(HeaderName.CONTENT_TYPE);
    }

    public final void setContentType(String value)
    {
        if (value == null)
            removeHeader(HeaderName.CONTENT_TYPE);
        else
            setHeaderValue(HeaderName.CONTENT_TYPE, value);
    }

    public final void setHost(String value)
    {
        // Host is always replaced, never merged.
        headers.put(HeaderName.HOST, value.trim());
    }

    /** Returns all pragmas as a string and removes them.
    */
    public final String drainPragmas()
    {
        String result = valuesString();
        pragmas.clear();
        return result;
    }

    /** Sets the Content-Length header, or removes it if the length is negative.
    */
    public final void setContentLength(long length)
    {
        if (length < 0)
            removeHeader(HeaderName.CONTENT_LENGTH);
        else
            setHeaderValue(HeaderName.CONTENT_LENGTH, String.valueOf(length));
    }

    public final String getBodyText()
    {
        return body == null ? "" : body.toText();
    }

    /** Returns a reader on the body, or an empty reader if there is no body.
    */
    public final prirono.util.DataReader getBodyStream()
    {
        return body == null ? prirono.util.ByteSequence.EMPTY : body.view();
    }

    public final String getHeader(HeaderName headerName)
    {
        if (headerName.sameName(HeaderName.PRAGMA))
            return valuesString();
        else
            return (String) headers.get(headerName);
    }

    /** Sets the body and fixes the Content-Length header accordingly.
     */
    public final void setBody(prirono.util.ByteSequence data)
    {
        body = data;
        // data must not be null; its length becomes the Content-Length.
        setContentLength(data.length());
    }

    public final void setBodyBytes(byte[] data)
    {
        setBody(new prirono.util.OctoBuffer(data));
    }

    public final prirono.util.ByteSequence getBody()
    {
        return body;
    }

    public final boolean hasBody()
    {
        return body != null;
    }

    /** Removes and returns the header.
    */
    public final String removeHeader(HeaderName headerName)
    {
        if (headerName.sameName(HeaderName.PRAGMA))
            return drainPragmas();
        else
            return (String) headers.remove(headerName);
    }

    public final boolean hasHeader(HeaderName headerName)
    {
        return headers.containsKey(headerName);
    }

    public final boolean isChunked()
    {
        String s = getHeader(HeaderName.TRANSFER_ENCODING);
        return (s != null && s.equalsIgnoreCase("chunked"));
    }

    /** Returns a short piece of information about the user agent.
     */
    public final String getTrailer()
    {
        return getHeader(HeaderName.USER_AGENT);
    }

    public abstract String getProtocolVersion();

    protected abstract void writeStartLine(prirono.util.AbstractTextAppender out);

    public abstract boolean isRequest();

    /** Reads the start line, as the subclass's message kind has it. */
    protected abstract void parse(prirono.util.AbstractByteInput in) throws HttpParseException, IOException;

    /** Parses a message held whole in bytes; a read failure becomes a parse error. */
    protected final void parseBytes(byte[] bytes) throws HttpParseException
    {
        try
        {
            parse(prirono.util.InputStreamWrapper.wrap(new java.io.ByteArrayInputStream(bytes)));
        }
        catch (IOException e)
        {
            throw new HttpParseException("Cannot read http " + (isRequest() ? "request" : "response") + ": " + e.getMessage());
        }
    }
}
