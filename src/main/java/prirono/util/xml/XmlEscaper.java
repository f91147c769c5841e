package prirono.util.xml;

import prirono.collect.util.Collection;
import prirono.collect.util.IIterator;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.AbstractTextAppender;
import prirono.util.CharsetUtil;

/**
 * Escaping helpers for XML text and attribute values.
 */
public final class XmlEscaper {
	/**
	 * Writes text to out, escaping '&amp;', the given special characters and
	 * characters not allowed in XML as entity or character references.
	 * @param out where to write to.
	 * @param text the text to write.
	 * @param specialChars characters that must be escaped
	 * @param allowUnicode if true, non-ASCII characters are escaped as &amp;#xhhhh or &amp;#nnn
	 * @param entities entity names by character; the default table if null
	 * @return out
	 */
	public static AbstractTextAppender escapeText(AbstractTextAppender out, String text, String specialChars,
			boolean allowUnicode, MapCollection entities) {
		if (entities == null)
			entities = XmlEntities.byChar;
		for (int i = 0; i < text.length(); i++) {
			int cp = text.codePointAt(i);
			// 127 (DEL) and above take the escape or Unicode path.
			if (cp < 127) {
				// '&' is always escaped, whatever specialChars holds.
				if (cp != '&' && specialChars.indexOf((char) cp) < 0) {
					char c = (char) cp;
					if (c >= 32 || c == 0x0d || c == 0x0A || c == 0x09) { // xml 1.0 legal
						out.appendChar(c);
						continue;
					}
				}
			} else {
				// A supplementary code point takes two chars, so the low surrogate is skipped.
				if (cp > 0xFFFF)
					i++;
				// Without allowUnicode, legal code points are written as they are and others fall
				// through to a numeric reference.
				if (!allowUnicode) {
					if (CharsetUtil.isAllowedCodePoint(cp)) {
						out.appendCodePoint(cp);
						continue;
					}
				}
			}

			out.appendChar('&');
			String entity = null;
			if (cp == '\'' || cp > 65535)
				; // apostrophe and supplementary characters use numeric references
			else
				entity = (String) entities.get((char) cp);
			if (entity != null) {
				out.appendNullable(entity);
			} else {
				out.appendChar('#');
				// References below 1000 are decimal, others lower-case hex. Example: an apostrophe
				// gives "&#39;" and U+1F600 gives "&#x1f600;".
				if (cp < 1000) {
					out.appendInt(cp);
				} else {
					out.appendChar('x').appendNullable(Integer.toHexString(cp));
				}
			}
			out.appendChar(';');
		}
		return out;
	}

	public static PooledLinkedList toNodeList(Collection elements) {
		PooledLinkedList l = new PooledLinkedList();
		for (IIterator i = elements.iterator(); i.hasNext2();) {
			Object o = i.next();
			// Every element must be an XmlNode or an XmlNodeSource; anything else fails the cast.
			if (o instanceof XmlNode) {
				l.add(o);
			} else
				l.add(((XmlNodeSource) o).toNode());
		}
		return l;
	}

	/**
	 * The separator is interned so XmlFormatter can compare it to "\n" by identity.
	 */
	public final static String lineSeparator = System.getProperty("line.separator").intern();

	/**
	 * Writes an XML rendering of an attribute value to out. A safe literal is
	 * written unescaped in &quot; or ' quotes.
	 * @param out where to write to.
	 * @param v1 the attribute value.
	 * @param allowUnicode if true, non-ASCII characters are escaped
	 * @param entities entity names by character; the default table if null
	 * @return out
	 */
	public static AbstractTextAppender writeAttributeValue(AbstractTextAppender out, String v1, boolean allowUnicode, MapCollection entities) {
		// A value is quoted as-is only when it holds no '<', '&' or newline and is a safe literal.
		// A value holding both quote kinds is escaped too.
		if (v1.indexOf('<') >= 0 || v1.indexOf('&') >= 0 || v1.indexOf('\n') >= 0 || !CharsetUtil.isSafeLiteral(v1)) {
			// continue with escape below...
		} else if (v1.indexOf('"') < 0) {
			out = out.appendChar('"').appendNullable(v1).appendChar('"');
			return out;
		} else if (v1.indexOf('\'') < 0) {
			out = out.appendChar('\'').appendNullable(v1).appendChar('\'');
			return out;
		}
		// A newline is escaped because XML parsers turn literal newlines in attribute values into
		// spaces.
		escapeText(out.appendChar('"'), v1, "&<\"\n", allowUnicode, entities).appendChar('"');
		return out;
	}

}
