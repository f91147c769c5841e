package prirono.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * FileIO provides static helper methods for fileoperations.
 *
 */
public final class FileIo {

    /**
     * Reads from the file into buf until buf is full or the end of the file is reached.
     *
     * @param buffer a positioned RandomAccessFile.
     * @param buf the buffer to fill.
     * @return the number of bytes read.
     * @throws IOException if reading fails.
     */
    public static int readFully(final RandomAccessFile buffer, final byte[] buf) throws IOException {
        int len = 0;
        // Returns less than buf.length only at end of file, and returns 0 for an empty buf.
        while (len < buf.length) {
            final int l = buffer.read(buf, len, buf.length - len);
            if (l < 0) {
                break;
            }
            len += l;
        }
        return len;
    }


    /**
     * Tries to read contents of a file into an OctoBuffer
     *
     * @param f a file
     * @returns the bytes read
     * @throws IOException if the file could not be read.
     */
    public static OctoBuffer readFile(final File f, final int max) throws IOException {
        final FileInputStream fin = new FileInputStream(f);
        try {
            return readStream(fin, max);
        } finally {
            // The stream is closed even when reading throws. A failure while closing is ignored.
            closeStream(fin);
        }
    }


    /**
     * Tries to read contents of a file into the given buffer
     *
     * @param f a file
     * @throws IOException if the file could not be read.
     */
    public static int readFileInto(final OctoBuffer buffer, final File f, final int max) throws IOException {
        final FileInputStream fin = new FileInputStream(f);
        try {
            return buffer.readFrom(fin, max, true);
        } finally {
            closeStream(fin);
        }
    }


    /**
     * Writes len bytes of b starting at off to the given file.
     * The file is deleted if writing or closing fails.
     *
     * @param b buffer of new content for file.
     * @param f file to write
     */
    public static void writeFile(final byte [] b, final int off, final int len, final File f) throws IOException {
        final FileOutputStream out = new FileOutputStream(f);
        try {
            // On a failed write the stream is closed and the file deleted before the error is
            // rethrown.
            out.write(b, off, len);
        } catch (final Throwable t) {
            try {
                out.close();
            } finally {
                f.delete();
            }
            // close throws exception (or is interrupted) but we keep the primary exception.
            throw t;
        }
        // A failed close also deletes the file, so a write that throws does not leave a file
        // behind unless delete fails too.
        try {
            out.close();
        } catch (final Throwable t) {
            f.delete();
            throw t;
        }
    }


    /**
     *
     * @param f
     */
    public static void closeFile(final RandomAccessFile f) {
        // Accepts null, and ignores errors while closing.
        if (f != null) {
            try {
                f.close();
            } catch (final IOException d) {
            }
        }
    }

    public static OctoBuffer readStream(final InputStream in, final int max) throws IOException {
        // The starting capacity is max(256, min(available, max)). Available 0 with max 4096 gives
        // 256, available 10000 with max 4096 gives 4096, and max 100 still gives 256. available()
        // is only an estimate.
        final OctoBuffer buffer = new OctoBuffer(MathUtils.clamp(256, in.available(), max));
        buffer.readFrom(in, max, true);
        return buffer;
    }


    /**
     * FileOutputStream truncates, so the file's whole content is replaced by the encoded text.
     */
    public static void writeText(final String text, final File f) throws IOException {
        final byte[] b = StringCodec.encode(text);
        writeFile(b, f);

    }

    /**
     * Returns true for null, and false only when close throws.
     */
    public static boolean closeStream(final InputStream in) {
        boolean success = true;
        if (in != null) {
            try {
                in.close();
            } catch (final IOException x) {
                success = false;
            }
        }
        return success;
    }

    public static void writeFile(final byte[] b, final File f) throws IOException {
        writeFile(b, 0, b.length, f);
    }

    /**
     * Reads all bytes from a byteinput and returns them in an OctoBuffer
     * @param from
     * @param max
     * @return
     * @throws java.io.IOException
     */
    public static OctoBuffer readByteInput(final AbstractByteInput from, final int max) throws IOException {
        return readStream(from, max);
    }

    public static byte[] readBytes(final InputStream in, final int max) throws IOException {
        return readStream(in, max).takeArray();
    }

    // The names below are the ones the callers use for the methods above.

    public static OctoBuffer readBuffer(final File f, final int max) throws IOException {
        return readFile(f, max);
    }

    public static OctoBuffer readAll(final AbstractByteInput from, final int max) throws IOException {
        return readByteInput(from, max);
    }

    public static boolean closeQuietly(final InputStream in) {
        return closeStream(in);
    }

    public static void close(final RandomAccessFile f) {
        closeFile(f);
    }

}
