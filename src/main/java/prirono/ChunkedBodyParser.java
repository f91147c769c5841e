/*
 * Decodes an HTTP chunked body from a shared DataReader into an OctoBuffer, resuming across calls
 * as more bytes arrive. The state field drives it: 0 reads a hex size line, 1 copies chunk data,
 * and 2 reads the trailer section after the zero-size chunk. After the trailers, state returns to
 * 0. When a delimiter is not yet buffered, searchOffset records where the next scan should start,
 * so bytes already scanned are not scanned again. read is the only entry point, and it consumes
 * bytes directly from the reader given to the constructor.
 */
package prirono;

import prirono.util.ChainedException;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

public final class ChunkedBodyParser {
    /**
     * Two CRLF pairs, the blank line that ends a trailer section.
     */
    private static final byte[] trailerEnd = {13, 10, 13, 10};
    private static final byte[] crlf = {13, 10};
    private static final byte[] semicolon = {59};
    /**
     * 0 expects a size line, 1 is inside chunk data, 2 expects trailers.
     */
    private int state = 0;
    private int chunkRemaining = 0;
    /**
     * Set once the trailer section is known not to start with a bare CRLF, so that two-byte check
     * is not repeated on later calls.
     */
    private boolean pendingCr = false;
    /**
     * Offset where the next delimiter search begins; it is reset to 0 whenever a delimiter is
     * found.
     */
    private int searchOffset = 0;
    private DataReader buffer;

    /**
     * Returns the number of bytes copied into b, at most m, or -1 once the trailers after the last
     * chunk are consumed, or 0 when the buffered input allows no progress; the loop also ends as
     * soon as the buffer is empty.
     */
    public int read(OctoBuffer b, int m, HttpMessage message) throws ChainedException {
        boolean more = true;
        Assert.logAssertion(m >= 0);
        int total = 0;
        for (more = !this.buffer.isEmpty(); more; more = more && !this.buffer.isEmpty()) {
            switch (this.state) {
                case 0:
                    more = this.readChunkSizeLine();
                    break;
                case 1:
                    int cc = this.readChunkData(b, m);
                    m -= cc;
                    total += cc;
                    // No bytes moved while still in chunk data means either m is used up or the
                    // CRLF after the chunk has not fully arrived, so the loop stops instead of
                    // spinning.
                    more = cc > 0 || this.state != 1;
                    break;
                case 2:
                    // Data already copied in this call is returned first, so the end-of-body -1 is
                    // only reported on a later call.
                    if (total != 0) return total;
                    return this.readTrailers(message) ? -1 : 0;
            }
        }
        return total;
    }

    private int readChunkData(OctoBuffer b, int m) throws ChainedException {
        Assert.logAssertion(this.state == 1);
        Assert.logAssertion(m >= 0);
        // Copies no more than the rest of the chunk or the caller's space; for example, with 10
        // left in the chunk and m = 4, only 4 bytes are moved.
        int n = Math.min(this.chunkRemaining, m);
        int read = 0;
        if (n > 0) {
            read = b.transferFrom(this.buffer, n);
            this.chunkRemaining -= read;
        }
        // The chunk's closing CRLF is only checked once both bytes are buffered; with one byte,
        // state stays 1 with nothing remaining and the check is retried on the next call.
        if (this.chunkRemaining == 0 && this.buffer.available() > 1) {
            if (!(this.buffer.readByte() == 13 && this.buffer.readByte() == 10)) {
                throw new ChainedException("Chunk not terminated by CRLF");
            }
            this.state = 0;
        }
        return read;
    }

    private boolean readTrailers(HttpMessage message) throws ChainedException {
        int pos;
        Assert.logAssertion(this.state == 2);
        // A CRLF right after the zero-size line means there are no trailers, so it is skipped and
        // parsing ends without calling parseTrailers.
        if (!(this.pendingCr || this.buffer.available() <= 1)) {
            if (this.buffer.peek(0) == 13 && this.buffer.peek(1) == 10) {
                this.buffer.skip(2L);
                this.pendingCr = false;
                this.state = 0;
                return true;
            }
            this.pendingCr = true;
        }
        // The whole trailer block, including its closing CRLF pair, is handed to the message as a
        // separate buffer.
        if ((pos = this.buffer.indexOf(trailerEnd, this.searchOffset)) > -1) {
            pos += 4;
            byte[] headerBytes = this.buffer.readBytes(pos);
            this.searchOffset = 0;
            this.pendingCr = false;
            this.state = 0;
            message.parseTrailers((DataReader) new OctoBuffer(headerBytes));
            return true;
        }
        // Resumes four bytes back so that a terminator split across arrivals is still found.
        this.searchOffset = this.buffer.available() - 4;
        return false;
    }

    private boolean readChunkSizeLine() throws ChainedException {
        Assert.logAssertion(this.state == 0);
        // The match position is the length of the size line ahead of the CRLF, which
        // parseChunkSize consumes before the CRLF is skipped.
        int crlfPos = this.buffer.indexOf(crlf, this.searchOffset);
        if (crlfPos > -1) {
            this.searchOffset = 0;
            this.chunkRemaining = this.parseChunkSize(this.buffer, crlfPos);
            this.buffer.skip(2L);
            // A size of 0 marks the last chunk, so parsing moves on to the trailers.
            if (this.chunkRemaining == 0) {
                this.chunkRemaining = 256;
                this.state = 2;
            } else {
                this.state = 1;
            }
            return true;
        }
        // Starts the next scan two bytes back so a CRLF that straddles two arrivals is still
        // found.
        this.searchOffset = this.buffer.available() - 2;
        // Rejects a size line that has no CRLF and no chunk extension. For example, 11 buffered
        // bytes without ';' give offset 9, which throws.
        if (this.searchOffset > 8 && this.buffer.indexOf(semicolon, 0) < 0) {
            throw new ChainedException("Could not parse chunk size.");
        }
        return false;
    }

    private int parseChunkSize(DataReader b, int len) throws ChainedException {
        String hdr = b.readString(len);
        try {
            int i = hdr.indexOf(59);
            // Drops any chunk extension after ';'; for example, "1a;name=x" leaves "1a", which
            // parses as 26.
            String chunkSizeStr = i > 0 ? hdr.substring(0, i) : hdr;
            chunkSizeStr = chunkSizeStr.trim();
            int chunkSize = Integer.parseInt(chunkSizeStr, 16);
            // parseInt accepts a leading '-', so a size line such as "-1" reaches this check.
            if (chunkSize < 0) {
                throw new ChainedException("Chunk size cannot be negative: " + hdr);
            }
            return chunkSize;
        } catch (NumberFormatException e) {
            throw new ChainedException("Error parsing chunk size: " + hdr);
        }
    }

    public ChunkedBodyParser(DataReader b) {
        this.buffer = b;
    }
}
