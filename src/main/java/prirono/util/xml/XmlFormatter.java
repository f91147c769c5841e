/*
 * Writes an element tree as XML text to an appender, recursing from write through writeNode into
 * open tags, text, children and end tags. The flag bits passed to the constructor become the
 * public option fields. Elements named '!--' become comments. openNodes holds the elements being
 * written, so an element nested inside itself is cut off instead of recursing without end.
 */
package prirono.util.xml;

import prirono.Logger;
import prirono.collect.util.ArrayKeyValueIterator;
import prirono.collect.util.Comparators;
import prirono.collect.util.HashObjectSet;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;
import prirono.util.AbstractTextAppender;
import prirono.util.ArraySort;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;

public final class XmlFormatter {
	/**
	 * If true, every non-ASCII character is written as a character reference.
	 */
	public boolean allowUnicode;

	public boolean indent, collapseRuns, expandEmpty, rawValues, sortAttributes, wrapLines;

	public String lineSeparator;

	/**
	 * If true, write end tags as &lt;/&gt;.
	 */
	public boolean shortEndTags;

	public final MapCollection entities;
	private final HashObjectSet openNodes;

	/**
	 * Flag bits: 1 short end tags, 2 no wrapping, 4 numeric references for non-ASCII, 8 platform
	 * line separator, 0x10 collapse runs, 0x20 expand empty elements, 0x40 raw values, 0x80
	 * unsorted attributes, 0x100 no indentation. Flags 0 give wrapped, indented output with sorted
	 * attributes.
	 */
	public XmlFormatter(AbstractTextAppender out, int flags) {
		entities = XmlEntities.byChar;
		openNodes = new HashObjectSet();
		this.out = out;
		shortEndTags = (flags & 1) != 0;
		allowUnicode = (flags & 4) != 0;
		wrapLines = (flags & 2) == 0;
		lineSeparator = (flags & 8) != 0 ? XmlEscaper.lineSeparator : "\n";
		collapseRuns = (flags & 0x10) != 0;
		expandEmpty = (flags & 0x20) != 0;
		rawValues = (flags & 0x40) != 0;
		sortAttributes = (flags & 0x80) == 0;
		indent = (flags & 0x100) == 0;
	}

	public XmlFormatter(AbstractTextAppender out) {
		this(out, 0);
	}

	private int column = 0;

	public void write(XmlElement node) {
		writeNode(0, node);
	}

	public final AbstractTextAppender out;

	/**
	 * With collapseRuns, only the first three consecutive children with the same name are written.
	 * Example: five <x> children followed by a <y> write three <x>, and on reaching <y> the run
	 * count of 5 yields a note for 2 more.
	 */
	void writeNode(int indent, XmlElement n) {
		if (!writeTextNode(n)) {
			if (!writeOpenTag(n, indent))
				return;
			boolean prevText = false;
			IIterator i = n.childIterator();
			String lastKey = null;
			int n2 = 0;
			while (i.hasNext2()) {
				XmlElement c = (XmlElement) i.next();
				if (collapseRuns) {
					if (c.name().equals(lastKey)) {
						n2++;
						if (n2 > 3)
							continue;
					} else {
						if (n2 > 3) {
							writeSkipped(2 + indent, lastKey, n2 - 3);
						}
						n2 = 1;
						lastKey = c.name();
					}
				}
				boolean nextHaveText = c.text() != null;
				// A line break and indent go only between two non-text children, so no whitespace
				// is added next to text.
				if (!prevText && wrapLines && !nextHaveText) {
					out.appendNullable(lineSeparator);
					if (this.indent)
						out.appendRepeated(' ', indent + 2);
				}
				writeNode(indent + 2, c);
				prevText = nextHaveText;
			}
			if (collapseRuns && n2 > 3) {
				writeSkipped(2 + indent, lastKey, n2 - 3);
			}
			// The end tag goes on its own line unless the last child was text.
			if (wrapLines && !prevText) {
				out.appendNullable(lineSeparator);
				if (this.indent)
					out.appendRepeated(' ', indent);
			}

			writeEndTag(n);
		}
	}

	private boolean writeTextNode(XmlElement n) {
		String t = n.text();
		if (t != null) {
			writeText(t, true);
		} else {
			return false;
		}
		return true;
	}

	/**
	 * When the separator isn't "\n", the text is split at each '\n' and rejoined with the
	 * separator, so "a\nb" becomes "a\r\nb" under "\r\n". Because '\r' is passed as a special
	 * character, a raw carriage return is written as a reference.
	 */
	private void writeText(String text, boolean escape) {
		int lastBreak = text.lastIndexOf('\n');
		if ((lineSeparator != "\n") && lastBreak >= 0) {
			boolean first = true;
			for (String t : CharsetUtil.split(text, '\n', true)) {
				if (!first)
					out.appendNullable(lineSeparator);
				if (escape)
					XmlEscaper.escapeText(out, t, "&<>\r", allowUnicode, entities);
				else
					out.appendNullable(t);
				first = false;
			}
		} else {
			if (escape)
				XmlEscaper.escapeText(out, text, "&<>\r", allowUnicode, entities);
			else
				out.appendNullable(text);
		}
		if (lastBreak >= 0) {
			column = text.length() - (lastBreak + 1);
		} else
			column += text.length();
	}

	/**
	 * Writes the start tag (or a comment); returns true if child content and an
	 * end tag must follow.
	 */
	private boolean writeOpenTag(XmlElement n, int indent) {
		String k = n.name();
		// The reference comparison relies on element names being interned; a comment takes its
		// text unescaped from the 'text' attribute and never gets children or an end tag.
		if (k == "!--") {
			out.appendNullable("<!--");
			column += 4;
			writeText(n.getAttributeOrDefault("text", " "), false);
			out.appendNullable("-->");
			column += 3;
			return false;

		}
		column += k.length() + 1;
		out.appendChar('<').appendNullable(k);

		IMapIterator a;
		if (sortAttributes) {
			MapCollection m = n.attributes();
			String[] keys = new String[m.size()];
			m.keys(keys);
			ArraySort.sort(Comparators.CASE_INSENSITIVE, keys);
			a = new ArrayKeyValueIterator(keys, m);
		} else
			a = n.attributeIterator();
		// Example with indent 0: a first attribute of 50 characters gives cvp 50 and is preceded
		// by a space. A second attribute of 40 characters gives 51 + 40 = 91 > 80, so it moves to
		// a new line indented by 4 and cvp becomes 44.
		int cvp = -1; // estimated column, used to wrap long attribute lists
		boolean shortExpr = false;
		while (a.hasNext2()) {
			String k1 = (String) a.next();
			String v1 = a.currentValue() == null ? null : a.currentValue().toString(); // e.g. a Long value

			if (cvp != -1) {
				cvp++; // space
			} else
				cvp = indent;

			CharArray b = new CharArray();
			b.appendNullable(k1).appendChar('=');
			if (rawValues && XmlParser.isXmlName(v1)) {
				b.appendNullable(v1);
				shortExpr = true;
			} else {
				XmlEscaper.writeAttributeValue(b, v1, allowUnicode, entities);
				shortExpr = false;
			}
			if (wrapLines) {
				cvp += b.length();
				if (cvp > 80 && cvp > indent + 4) {
					this.out.appendNullable(lineSeparator);
					int i2 = indent + 4;
					this.out.appendRepeated(' ', i2);
					cvp = b.length() + i2;
					column = i2 - 1;
				} else {
					this.out.appendChar(' ');
				}
			} else {
				this.out.appendChar(' ');
			}
			this.out.appendFormatted(b);
			column += 1 + b.length();
		}
		if (n.childCount() == 0 && !expandEmpty) {
			if (shortExpr) {
				column++;
				out.appendChar(' ');
			}
			out.appendNullable("/>");
			column += 2;

			return false;
		} else if (!openNodes.add(n)) {
			Logger.logLevel((Object) "Recursive XML detected!", 5, "XMLfmt");
			this.out.appendNullable("/CYCLE/>");
			column += 8;
			return false;

		}
		this.out.appendChar('>');
		column++;
		return true;
	}

	private void writeEndTag(XmlElement n) {
		// Removing the element lets it appear again elsewhere, for instance as a sibling; only
		// nesting inside itself counts as a cycle.
		openNodes.remove(n);
		if (shortEndTags) {
			out.appendNullable("</>");
			column += 3;
		} else {
			out.appendNullable("</").appendNullable(n.name()).appendNullable(">");
			column += n.name().length() + 3;
		}
	}

	private void writeSkipped(int indent, String key, int count) {
		out.appendNullable(lineSeparator).appendRepeated(' ', indent).appendNullable("...");
		out.appendInt(count).appendNullable(" more nodes with name '");
		out.appendNullable(key).appendNullable("'...");
	}
}
