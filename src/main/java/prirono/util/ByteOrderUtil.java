/*
 * Static byte helpers: big-endian writes and reads of 16-, 32- and 64-bit values in byte arrays, a
 * null-tolerant equality test, in-place XOR, a multiply-by-17 byte hash, and gzip compression
 * between ByteArrayBuffer, DataReader and OctoBuffer. The write and read methods share one byte
 * order, so getInt at a position returns what putInt stored there.
 */
package prirono.util;

import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class ByteOrderUtil {
	/**
	 * Seeded from the wall clock, so sequences differ from run to run; RANDOM refers to this same
	 * instance.
	 */
	public static final Random random = new Random(System.currentTimeMillis());
	public static final Random RANDOM = random;

	public static void putShort(byte[] buf, int pos, int value) {
		// Only the low 16 bits are written, high byte first: 0x1234 becomes 0x12 then 0x34.
		buf[pos] = (byte) ((value >>> 8) & 0xff);
		buf[++pos] = (byte) value;
	}

	public static void putInt(byte[] buf, int pos, int value) {
		buf[pos] = (byte) (value >>> 24);
		buf[++pos] = (byte) (value >>> 16);
		buf[++pos] = (byte) (value >>> 8);
		buf[++pos] = (byte) value;
	}

	public static void writeInt(byte[] buf, int pos, int value) {
		putInt(buf, pos, value);
	}

	public static int readInt(byte[] buf, int pos) {
		return getInt(buf, pos);
	}

	public static int getInt(byte[] buf, int pos) {
		// Masking with 0xff stops negative bytes from sign-extending; bytes 0x80,0,0,1 give
		// 0x80000001.
		return ((buf[pos++] & 0xff) << 24) | ((buf[pos++] & 0xff) << 16)
				| ((buf[pos++] & 0xff) << 8) | (buf[pos] & 0xff);
	}

	public static void putLong(byte[] buf, int pos, long value) {
		// High half lands at pos and low half at pos + 4, so eight bytes are written.
		putInt(buf, pos, (int) (value >> 32));
		putInt(buf, pos + 4, (int) value);
	}

	public static String formatTime(long stamp) {
		IsoDateWriter format = new IsoDateWriter(stamp);
		return format.format("yyyy-MM-dd HH:mm:ss z");
	}

	public static String formatDate(long stamp) {
		return formatTime(stamp);
	}

	public static boolean equalsNullSafe(Object s1, Object s2) {
		if (s1 == s2)
			return true;

		if (s1 == null || s2 == null)
			return false;

		return s1.equals(s2);
	}

	public static void xor(byte[] buffer, int offset, byte[] replacement,
			int bufPos, int length) {
		// Only replacement changes: each byte of buffer from offset is XORed into replacement from
		// bufPos.
		for (int i = 0; i < length; i++)
			replacement[i + bufPos] ^= buffer[i + offset];
	}

	public static int hashBytes(byte[] bytes, int start, int len) {
		return hashWithSeed(bytes, start, len, 0);
	}

	public static int hashWithSeed(byte[] bytes, int start, int len, int h0) {
		for (int i = start, stop = start + len; i < stop; i++)
			h0 = h0 * 17 + bytes[i];

		return h0;
	}

	public static ByteArrayBuffer gzip(ByteArrayBuffer payload,
			ByteArrayBuffer store) throws IOException {
		GZIPOutputStream gout = new GZIPOutputStream(store.newStream());
		payload.writeTo(gout);
		// finish writes the gzip trailer, so store holds a complete stream once close returns.
		gout.finish();
		gout.close();
		return store;
	}

	public static ByteArrayBuffer compress(ByteArrayBuffer payload,
			ByteArrayBuffer store) throws IOException {
		return gzip(payload, store);
	}

	public static OctoBuffer gunzip(DataReader block, int limit)
			throws IOException {
		// The result is first sized to the compressed length; limit is passed on to readFrom.
		OctoBuffer result = new OctoBuffer(block.length());
		GZIPInputStream gin = new GZIPInputStream(block.readRecord());
		result.readFrom(gin, limit, true);
		gin.close();
		return result;
	}

}
