/*
 * Tests that parse raw ISO-8859-1 HTTP text and check the values the parsed headers report: status
 * and request lines, header fields, body length, keep-alive and serialization. HttpResponseHeader
 * and HttpRequestHeader each parse one complete header block from a byte array and throw
 * HttpParseException on a malformed one. HeaderReader instead pulls successive messages off an
 * OctoBuffer, so the third test checks that a bodyless response does not swallow the response
 * after it.
 */
package prirono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import prirono.util.OctoBuffer;

/** HTTP start lines and header fields as the readers parse them off the wire. */
public class HttpHeaderTest {

    /**
     * Encodes as ISO-8859-1 so each character becomes exactly one byte, which is how header text
     * appears on the wire.
     */
    private static HttpResponseHeader response(String text) throws HttpParseException {
        return new HttpResponseHeader(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void statusLineAndFieldsParseWithCaseInsensitiveLookup() throws Exception {
        // The leading CRLF before the status line is skipped. The tab-indented line is folded into
        // X-Long as "first second". The two Via fields are joined as "a,b" with no space. The
        // lowercase-and-uppercase "content-TYPE" is still found by HeaderName.CONTENT_TYPE.
        HttpResponseHeader h = response("\r\nHTTP/1.1 404 Not Found Here\r\n"
                + "content-TYPE: text/xml; charset=utf-8\r\n"
                + "X-Long: first\r\n\tsecond\r\n"
                + "Via: a\r\nVia: b\r\n"
                + "Connection: close\r\n\r\n");
        assertEquals(404, h.getStatusCode());
        assertEquals("Not Found Here", h.getReasonPhrase());
        assertEquals("HTTP/1.1", h.getProtocolVersion());
        assertEquals("text/xml; charset=utf-8", h.getHeader(HeaderName.CONTENT_TYPE));
        // The MIME type is the Content-Type value with everything from the ';' onward dropped.
        assertEquals("text/xml", h.getMimeType());
        assertEquals("first second", h.getHeader(HeaderName.lookup("x-long")));
        assertEquals("a,b", h.getHeader(HeaderName.lookup("VIA")));
        // An HTTP/1.1 response is not keep-alive when it carries Connection: close.
        assertFalse(h.isKeepAlive());
        // With no reason phrase on the status line, the standard phrase for 204 is supplied. A 204
        // reports a body length of 0 even for GET.
        HttpResponseHeader noReason = response("HTTP/1.0 204\r\n\r\n");
        assertEquals(204, noReason.getStatusCode());
        assertEquals("No Content", noReason.getReasonPhrase());
        assertEquals(0, noReason.getContentLength("GET"));

        // The query "?ts=true" is not part of getFilePath. An HTTP/1.0 request with no Connection
        // field is not keep-alive.
        HttpRequestHeader r = new HttpRequestHeader(
                "GET /live/ch1?ts=true HTTP/1.0\r\nhost: example:80\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(r.isGet());
        assertEquals("/live/ch1", r.getFilePath());
        assertEquals("example:80", r.getHeader(HeaderName.HOST));
        assertFalse(r.isKeepAlive());
    }

    @Test
    public void chunkedAndContentLengthBodiesAreToldApart() throws Exception {
        // "Chunked" is recognized regardless of case. -1 means no fixed body length is known.
        HttpResponseHeader chunked = response("HTTP/1.1 200 OK\r\nTransfer-Encoding: Chunked\r\n\r\n");
        assertTrue(chunked.isChunked());
        assertEquals(-1, chunked.getContentLength("GET"));

        HttpResponseHeader sized = response("HTTP/1.1 200 OK\r\ncontent-length: 1234\r\n\r\n");
        assertFalse(sized.isChunked());
        assertEquals(1234, sized.getContentLength("GET"));
        // A response to HEAD has no body, so the same header gives 0 for HEAD and 1234 for GET.
        assertEquals(0, sized.getContentLength("HEAD"));
        // A repeated Content-Length with equal values counts as one value. Differing values, such
        // as 10 and 20, give -1.
        assertEquals(38199, response("HTTP/1.1 200 OK\r\nContent-Length: 38199, 38199\r\n\r\n").getContentLength());
        assertEquals(-1, response("HTTP/1.1 200 OK\r\nContent-Length: 10, 20\r\n\r\n").getContentLength());

        // A chunked message never also sends Content-Length.
        chunked.setContentLength(5);
        assertFalse(chunked.toString().contains("Content-Length"));
        // Serializing puts the status line first and writes the field as "Content-Length", even
        // though it was parsed as "content-length".
        assertTrue(sized.toString().startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(sized.toString().contains("Content-Length: 1234\r\n"));
    }

    @Test
    public void aBodylessNoContentResponseLeavesTheNextResponseReadable() throws Exception {
        OctoBuffer wire = new OctoBuffer(("HTTP/1.1 204 No Content\r\n\r\n"
                + "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok").getBytes(StandardCharsets.ISO_8859_1));
        // The reader parses successive messages from the same buffer, one per readHeader call.
        HeaderReader reader = new HeaderReader(wire, false, 8192);
        assertEquals(204, ((HttpResponseHeader) reader.readHeader(false)).getStatusCode());
        // The 204 has no body, so the reader must not treat the following bytes as its body. The
        // second call therefore starts at the 200 status line.
        HttpMessage next = reader.readHeader(false);
        assertTrue(next != null);
        assertEquals(200, ((HttpResponseHeader) next).getStatusCode());
    }

    @Test
    public void malformedStartLinesThrow() {
        // The cases are: a status line without a code, a code not in second position, and a header
        // block that never reaches the terminating blank line.
        String[] bad = {
            "HTTP/1.1\r\n\r\n",
            "HTTP/1.1 OK 200\r\n\r\n",
            "HTTP/1.1 200 OK\r\nServer: x",   // ends before the blank line
        };
        for (String text : bad) {
            try {
                response(text);
                fail("parsed: " + text);
            } catch (HttpParseException expected) {
            }
        }
        try {
            // A request line holding only a method is rejected.
            new HttpRequestHeader("GET\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            fail("parsed a request line without a target");
        } catch (HttpParseException expected) {
        }
    }
}
