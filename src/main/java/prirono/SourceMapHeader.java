/*
 * Writes one fixed header text to the appender, followed by the system line separator.
 */
package prirono;

import prirono.util.AbstractTextAppender;

public final class SourceMapHeader
{ public static void writeHeader(AbstractTextAppender buffer)
	{ buffer.appendNullable("(Deobfuscation file: android-sdk-130417A@v313.map)");
	  buffer.appendNullable(System.getProperty("line.separator")); }
}
