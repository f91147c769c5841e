/*
 * Sorts HTML tag names into inline and block groups by checking them against fixed lowercase
 * lists.
 */
package prirono.util;

public final class HtmlTags {

	/**
	 * Names are matched by reference with ==, so a name built at runtime matches only if it is the
	 * interned instance, such as a literal; case is not folded, so "B" gives false.
	 */
	public static boolean isInline(String tagName) {
		return tagName == "tt" || tagName == "i" || tagName == "b"
				|| tagName == "big" || tagName == "small" || tagName == "em"
				|| tagName == "strong" || tagName == "dfn" || tagName == "code"
				|| tagName == "samp" || tagName == "kbd" || tagName == "var"
				|| tagName == "cite" || tagName == "abbr"
				|| tagName == "acronym" || tagName == "q" || tagName == "sub"
				|| tagName == "sup" || tagName == "span" || tagName == "bdo"
				|| tagName == "a" || tagName == "object" || tagName == "script"
				|| tagName == "map" || tagName == "textarea"
				|| tagName == "label" || tagName == "button"
				|| tagName == "img" || tagName == "br" || tagName == "input"
				|| tagName == "param";
	}

	/**
	 * A tag in neither list, such as "div", gives false from both methods.
	 */
	public static boolean isBlock(String tagName) {
		return tagName == "p" || tagName == "pre" || tagName == "h1"
				|| tagName == "h2" || tagName == "h3" || tagName == "h4"
				|| tagName == "h5" || tagName == "h6" || tagName == "address"
				|| tagName == "legend" || tagName == "fieldset";
	}
}
