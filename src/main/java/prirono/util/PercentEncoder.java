/*
 * Percent-encodes strings using a 128-bit map of allowed ASCII characters held in four ints, one
 * bit per code. Builder methods set bits and return this; after freeze, any builder call throws
 * because initBitmap finds frozen set and initialized cleared. Encoding first scans for characters
 * of 128 or more, which are converted to bytes through a charset, and otherwise counts the
 * characters that need escaping. URL_SAFE keeps letters, digits and "._-*" and writes space as
 * "+"; NON_CONTROL keeps ASCII 33 to 126 and escapes space, control codes and DEL.
 */
package prirono.util;

import java.io.UnsupportedEncodingException;

public final class PercentEncoder {
	public static final PercentEncoder URL_SAFE = new PercentEncoder()
			.allowDefaults().allowChars("._-*");

	static {
		// The map is already initialized here, so this keeps the alphanumeric bits and only clears
		// the bit for space.
		URL_SAFE.setSpaceSubstitute("+");
		URL_SAFE.freeze();
	}

	final char escape;

	private final int[] bitmap = new int[4];

	private boolean initialized;
	private boolean frozen;

	public static final PercentEncoder NON_CONTROL = new PercentEncoder()
			.allowAllAscii().freeze();

	public PercentEncoder() {
		this('%');
	}

	public PercentEncoder(char escape) {
		this.escape = escape;
	}

	String spaceSubstitute;

	private void initBitmap(int initialValue) {
		if (!initialized) {
			if (frozen)
				throw new RuntimeException("Encoder is frozen!");
			// An initialValue of 1 gives -1, setting every bit so all ASCII passes; 0 clears the
			// map so nothing passes. Only the first builder call on an encoder chooses this
			// starting point.
			bitmap[0] = bitmap[1] = bitmap[2] = bitmap[3] = 0 - initialValue;
			initialized = true;
		}
	}

	public PercentEncoder copy() {
		PercentEncoder r = new PercentEncoder(escape);
		r.spaceSubstitute = spaceSubstitute;
		System.arraycopy(bitmap, 0, r.bitmap, 0, 4);
		// The copy is not frozen and is marked initialized, so later allow calls add to the copied
		// bits instead of resetting them.
		r.initialized = true;
		return r;
	}

	public PercentEncoder allowAllAscii() {
		initBitmap(0);
		// ~1 sets codes 33 to 63 but leaves space at bit 0; MAX_VALUE sets codes 96 to 126 but not
		// 127.
		bitmap[1] = bitmap[1] | ~1;
		bitmap[2] = -1;
		bitmap[3] = bitmap[3] | Integer.MAX_VALUE;

		return this;
	}

	public PercentEncoder setSpaceSubstitute(String s) {
		initBitmap(1);
		// The escape followed by "20" stores null, so space gets the ordinary escape; the space
		// bit is cleared so spaces reach the substitute.
		spaceSubstitute = ((escape + "20").equals(s)) ? null : s;
		bitmap[1] = bitmap[1] & ~1;
		return this;
	}

	public PercentEncoder allow(char c) {
		initBitmap(0);
		if (c < 128)
			bitmap[c >> 5] = bitmap[c >> 5] | (1 << c);

		if (c == ' ') {
			spaceSubstitute = null;
		}

		return this;
	}

	public String encode(String in) {
		try {
			return encodeInternal(null, in, "UTF8");
		} catch (UnsupportedEncodingException e) {
			return encodeChars(null, in);
		}
	}

	public AbstractTextAppender encodeTo(AbstractTextAppender out, String in) {
		try {
			encodeInternal(out, in, "UTF8");
		} catch (UnsupportedEncodingException e) {
			encodeChars(out, in);
		}
		return out;
	}

	private String encodeInternal(AbstractTextAppender out, String in,
			String charset) throws UnsupportedEncodingException {
		// number of ASCII characters that are not allowed as they are
		int toEncode = in.length();
		char c;
		for (int i = in.length(); i-- != 0;) {
			c = in.charAt(i);
			if (c >= 128)
				return encodeWithCharset(out, in, charset);
			// Each allowed character subtracts 1, so toEncode ends as the count of characters
			// needing escapes.
			toEncode -= (bitmap[c >> 5] >> c) & 1;
		}

		if (toEncode != 0) {
			// Without a caller buffer, preallocates two extra chars per escape, which suffices
			// unless a space substitute longer than three chars is used; in that case encodeChars
			// sizes its own buffer.
			if (out == null
					&& (spaceSubstitute == null || in.indexOf(' ') < 0
							|| spaceSubstitute.length() <= 3)) {
				AbstractTextAppender bf = new CharArray(in.length()
						+ (toEncode * 2));
				encodeChars(bf, in);
				return bf.toString();
			}
			return encodeChars(out, in);
		}

		// Nothing to escape: the input is appended unchanged and also returned.
		if (out != null)
			out.appendNullable(in);

		return in;
	}

	private String encodeWithCharset(AbstractTextAppender out, String in,
			String charset) throws UnsupportedEncodingException {
		if (charset == "UTF8"
				|| !("ISO-8859-1".equalsIgnoreCase(charset) || "8859_1"
						.equals(charset))) {
			byte[] buf;

			buf = in.getBytes(charset);
			// new String(buf, 0) maps each byte to a char from 0 to 255, so every UTF-8 byte is
			// escaped separately: é becomes %C3%A9.
			return encodeChars(out, new String(buf, 0));
		} else
			return encodeChars(out, in);
	}

	private static char toHexDigit(int val) {
		val &= 0xF;
		// Keeps the low four bits; 11 gives 'A' - 10 + 11, which is 'B'.
		return (char) ((val < 10 ? '0' : ('A' - 10)) + val);
	}

	private String encodeChars(AbstractTextAppender out, String in) {
		int c;
		AbstractTextAppender r = out;
		if (r == null)
			r = new CharArray(in.length() * 2);

		for (int i = 0; i < in.length(); i++) {
			c = in.charAt(i);
			if (!(c < 128 && ((bitmap[c >> 5] & (1 << c)) != 0)))

				if (c == ' ' && spaceSubstitute != null) {
					r.appendNullable(spaceSubstitute);
				} else {
					// Writes '%' and two uppercase hex digits of the low byte: '/' (47) becomes
					// %2F.
					r.appendChar('%').appendChar(toHexDigit(c >> 4))
							.appendChar(toHexDigit(c));
				}
			else
				r.appendChar((char) c);
		}
		// Text is returned only when this method made its own buffer; with a caller buffer the
		// result is null.
		if (out == null)
			return r.toString();
		return null;
	}

	public PercentEncoder allowDigits() {
		initBitmap(0);
		bitmap[1] = bitmap[1] | (0x3FF << '0');
		return this;
	}

	public PercentEncoder allowAlnum() {
		initBitmap(0);
		bitmap[2] = (bitmap[2] | (0x7FFFFFE)); // upper case
		bitmap[3] = (bitmap[3] | (0x7FFFFFE)); // lower case
		return this;
	}

	public PercentEncoder allowDefaults() {
		return allowDigits().allowAlnum();
	}

	public PercentEncoder allowChars(String chars) {
		// An empty string still calls initBitmap(0), so a fresh encoder starts with nothing
		// allowed.
		if (chars.length() != 0) {
			for (int i = 0; i < chars.length(); i++)
				allow(chars.charAt(i));
		} else
			initBitmap(0);

		return this;
	}

	public PercentEncoder freeze() {
		frozen = true;
		// Clearing initialized sends the next builder call into initBitmap's frozen check, which
		// throws; copy returns an encoder that can still be changed.
		initialized = false;
		return this;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
