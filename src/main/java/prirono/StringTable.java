package prirono;

import java.io.File;
import java.io.IOException;

import prirono.collect.util.HashMap;
import prirono.util.ChainedException;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.FileIo;
import prirono.util.FileLocation;
import prirono.util.OctoBuffer;

/**
 * A class that is able to run replacements on a {@link CharArray}.
 */
public final class StringTable implements Transformer {
	/**
	 * Longest prefix shared by all codes; null when no code was read, which makes transform()
	 * return its input unchanged.
	 */
	private final String prefix;

	/**
	 * Every code has this length.
	 */
	private final int codeLength;

	private final HashMap table = new HashMap();

	/**
	 * Read a strings file with lines of the form <code>"code" = "text";</code>.
	 * 
	 * @param file
	 *            The name used for the file in messages.
	 * @param source
	 *            The file to read.
	 * @throws IOException
	 * @throws ChainedException
	 *             If the codes differ in length or have no common prefix.
	 */
	public StringTable(String file, File source) throws IOException,
			ChainedException {
		// The file is read with a limit of 2 MiB.
		OctoBuffer data2 = FileIo.readFile(source, 2 * 1024 * 1024);
		FileLocation pos2 = new FileLocation(file);
		String p = null;
		int l = 0;
		while (!data2.isEmpty()) {
			String line = data2.readLine();
			int e;
			String from;
			String to;
			if (line.startsWith("//")) {
				/* It is a comment. */
			} else if ((e = line.indexOf("\" = \"")) <= 0
					|| !line.startsWith("\"") || !line.endsWith("\";")) {
				/* An error line. We do not read this. */
				Logger
						.logLevel(pos2 + ": Bad format of line in strings file <"
								+ line + ">", 12, "LogDecode");
			} else {
				int size = line.length();
				// Example: "AB1" = "x"; gives from AB1 and to x; e+5 skips the five separator
				// characters and size-2 drops the closing quote and semicolon.
				from = CharsetUtil.unescape(pos2, line.substring(1, e));
				to = CharsetUtil.unescape(pos2, line.substring(e + 5,
						size - 2));
				/* Is this Symbol consistent with any previous symbols? */
				if (p != null) {
					// A code of a different length stops the whole file.
					if (from.length() != l) {
						throw new ChainedException(pos2,
								"Different lengths of codes");
					}
					boolean common = false;
					do {
						/* Does the current encoded entity start with the prefix? */
						if (from.startsWith(p)) {
							common = true;
							break;
						} else {
							/* Remove one character from the prefix. */
							p = p.substring(0, p.length() - 1);
						}
					} while (p.length() != 0);
					// If not even one character is shared, the prefix runs out and the file is
					// refused.
					if (!common) {
						throw new ChainedException(pos2,
								"No common prefix for codes");
					}
				} else {
					l = from.length();
					p = from;
				}
				table.put(from, to);
			}
			// The line counter also advances for comment and bad lines, so messages name the right
			// line.
			pos2 = pos2.advanceLine();
		}
		prefix = p;
		codeLength = l;
	}

	/**
	 * @param file
	 *            The name of the strings file.
	 */
	public StringTable(String file) throws IOException,
			ChainedException {
		this(file, new File(new File(file).getAbsolutePath()));
	}

	/**
	 * Test whether {@link java.lang.String#indexOf(java.lang.String)} gives an
	 * unexpected result.
	 * 
	 * @return true if the result is not the expected one.
	 */
	public static boolean checkStringSupport() {
		String foo = "foobar";
		String bar = new StringBuilder(foo)
				.toString();
		// indexOf of "obar" in "foobar" is expected to be 2.
		return bar.indexOf("obar") != 2;
	}

	/**
	 * This method replaces the codes with their texts.
	 * 
	 * @see prirono.Transformer#transform(prirono.util.CharArray)
	 */
	@Override
	public CharArray transform(CharArray buffer2) {
		/* Shortcut for trivial cases. */
		if (prefix == null || buffer2 == null) {
			return buffer2;
		}
		int pos2 = 0;
		do {
			/* Simple replace. */
			final int start = buffer2.indexOf(prefix, pos2);
			// A prefix too near the end to hold a whole code ends the scan.
			if (start < 0 || start + codeLength > buffer2.length()) {
				break;
			}
			final String key = buffer2.substring(start, start + codeLength);
			final String value = (String) table.get(key);
			if (value != null) {
				buffer2.replace(start, codeLength, value);
				// The scan goes on after the inserted text, so that text is never replaced again.
				pos2 = start + value.length();
			} else {
				/* Move on. */
				pos2 = start + codeLength;
			}
		} while (true);
		return buffer2;
	}
}
