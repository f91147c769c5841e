/*
 * Collects incoming bytes of one HTTP message, within a byte budget, and builds a request or
 * response header once CR LF CR LF ends the header. Bytes arrive singly through feedByte or in
 * bulk through feed. Both drop control bytes while buffer.remaining() is 0, and both search only
 * near the new bytes for the header end. After parsing, getContentLength reports the body bytes
 * still missing, and getParser attaches the buffered body to the response header.
 */
package prirono;

import java.io.IOException;

import prirono.util.ByteArrayBuffer;
import prirono.util.ChainedException;
import prirono.util.DataReader;

/** Reads an HTTP header, and optionally its content, from incoming bytes. */
public final class HttpReader {
  /**
   * maxsize is the total byte budget. feedByte charges dropped control bytes against it; feed does
   * not.
   */
  public HttpReader(boolean request, boolean readContent, int maxsize, boolean chunk) {
    requestFlag = request;
    readContentFlag = readContent;
    remaining = maxsize;
    chunked = chunk;
  }

  public void feedByte(byte b) throws ChainedException {
    remaining--;
    if (remaining < 0)
      throw new ChainedException("Too much data");
    // Bytes below 32, such as CR and LF, are dropped only while buffer.remaining() is 0; after
    // that every byte is kept.
    if (buffer.remaining() != 0 || (b & 0xff) >= 32) {
      buffer.writeByte(b);
      parseHeaderIfComplete(1);
    }
  }

  public
  long getContentLength() {
    // For example, Content-Length 100 with 40 body bytes buffered gives 60. Reading beyond the
    // length gives 0, and an unknown length gives -1.
    int expected = expectedLength();
    if (expected == -1)
      return -1;
    int read = buffer.size()-headerLength;
    expected -= read;
    return expected < 0 ? 0 : expected;
  }

  /** Removes all data from the DataReader and writes it to the HTTP reader.
   * @param writer The reader to extract data from. */
  public
  void feed(DataReader writer) throws ChainedException {
    if (buffer.remaining() == 0)
      while (!writer.isEmpty() && writer.peek(0) < 32)
        writer.readByte();

    // The count of newly taken bytes tells the header search where to start.
    int read = writer.available();
    remaining -= read;
    if (remaining < 0)
      throw new ChainedException("Too much data: "+(-remaining));
    buffer.readFrom(writer);
    parseHeaderIfComplete(read);
  }

  private void parseHeaderIfComplete(int readSize) throws HttpParseException {

    // The header is parsed only once; later calls only compare the buffered size with
    // Content-Length.
    if (parser == null) {
    int headerComplete = findHeaderEnd(readSize);
    // Not complete
    if (headerComplete == -1)
      return;
    headerLength = headerComplete;
    try{
      // Create properly initialized HTTP message object
      if (requestFlag)
        parser = new HttpRequestHeader(buffer.reader());
      else
        parser = new HttpResponseHeader(buffer.reader());
    } catch (IOException t) {
      throw new RuntimeException(t);
    } finally {
      // Rewinds the read position whether or not parsing succeeded.
      buffer.seekRead(0);
    }
    }
    long length = parser.getContentLength();
    // Extra bytes after the declared body, or body bytes on a request without Content-Length, are
    // only logged at level 138; nothing is trimmed.
    if (length != -1 && length < buffer.size()-headerLength)
      Logger.logLevel("We have a header of size "+headerLength+" and Content-Length="+length+
                      " but we are provided with "
                      +buffer.size()+" bytes of data which is "
                      +(buffer.size()-headerLength-length)
                      +" bytes to much. (request = "+requestFlag+", readContent = "+readContentFlag+")",
                      138, "HttpReader");
    else if (length == -1 && requestFlag && buffer.size() != headerLength)
      Logger.logLevel("We have a request without content-length, but we got "+(buffer.size()-headerLength)+
          " bytes data after header", 138, "HttpReader");
  }

  private int findHeaderEnd(int read) {
    // Find where the header ends
    int end = buffer.size();
    // Only the new bytes, together with the three before them, can complete a terminator. For
    // example, 10 bytes buffered after reading 3 checks end positions 7 to 10.
    int start = Math.max(4, end-read);

    for (int i = start; i <= end; i++) {
      if (buffer.byteAt(i-4) == 13 &&
      buffer.byteAt(i-3) == 10 &&
      buffer.byteAt(i-2) == 13 &&
      buffer.byteAt(i-1) == 10) {
        // The returned position just past the blank line is both the header length and the offset
        // where the body starts.
        return i;
      }
    }
    return -1;
  }

  public String toString() {
    return hasParser() ? parser.toString() : buffer.toUtf8String();
  }

  private int expectedLength() {
    // -1 means no header yet. 0 means no body is awaited: content was not wanted, or there is a
    // request or chunked response without Content-Length. A non-chunked response without a length
    // stays -1.
    int length = -1;
    if (parser != null) {
      if (!readContentFlag)
        length = 0;
      else {
        long tmp = parser.getContentLength();
        if (tmp == -1) {
          if (requestFlag)
            length = 0;
          else if (chunked) {
            // We do not know the length yet
            length = 0;
          }
        } else
          length = (int) tmp;
      }
    }
    return length;
  }

  public HttpResponseHeader getParser() {
    // Only response readers with a parsed header pass this check.
    if (requestFlag || parser == null)
      Assert.checkAssertion(false, "Header: "+parser);


    return (HttpResponseHeader) getBodyParser();
  }

  private HttpMessage getBodyParser() {
    int contentLength = (int)parser.getContentLength();
    // The body is attached when content is wanted and is either fully buffered or of unknown
    // length. For example, headerLength 120, 300 bytes buffered and length -1 give a 180-byte body
    // from offset 120.
    if (readContentFlag && (contentLength <= buffer.size()-headerLength ||
        contentLength == -1)) {
      parser.setBody(new prirono.util.OctoBuffer(
          buffer.toByteArray(), headerLength,
          contentLength==-1?buffer.size()-headerLength:contentLength));
    }
    return parser;
  }

  public boolean hasParser() { return parser != null; }
  private final ByteArrayBuffer buffer = new ByteArrayBuffer();
  private HttpMessage parser = null;
  private int headerLength = -1;
  private final boolean requestFlag, readContentFlag;
  private int remaining;
  private final boolean chunked;
}
