/*
 * Defines the common behaviour of XML tree elements on top of four abstract accessors: name, text,
 * child list and attributes. An element with non-null text is a text node; the others are tags.
 * Child lookups compare names by reference, and the validation helpers throw ChainedException with
 * this element as the source. describe builds short descriptions for messages, and all
 * serialisation goes through XmlFormatter with a flag set chosen by each method.
 */
package prirono.util.xml;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.collect.util.CollectionConstants;
import prirono.collect.util.Comparators;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.IndexedList;
import prirono.collect.util.KeyedStore;
import prirono.collect.util.MapCollection;
import prirono.collect.util.ObjectComparator;
import prirono.util.AbstractTextAppender;
import prirono.util.ArraySort;
import prirono.util.CharArray;
import prirono.util.CharsetUtil;
import prirono.util.ChainedException;
import prirono.util.NamedSource;
import prirono.util.OctoBuffer;
import prirono.util.SourceLocation2;
import prirono.util.TextAppender;
import prirono.util.Utf8Writer;

/**
 * Base class of the XML element tree.
 */
public abstract class XmlElement implements AttributeHolder, NamedSource, TextAppender, KeyedStore {
	/**
	 * Compares by reference without interning, so name must already be interned or no child will
	 * match.
	 */
	public final boolean hasChildWithName(String name) {
		for (IIterator it = childList().iterator(); it.hasNext2();) {
			if (((XmlElement) it.next()).name() == name)
				return true;
		}
		return false;
	}

	public IIterator childIterator() {
		return childList().iterator();
	}

	public abstract String name();

	public abstract String text();

	public abstract CollectionConstants childList();

	public abstract MapCollection attributes();

	/**
	 * Writes only the start tag, with attributes sorted case-insensitively when requested, and
	 * ends it with '/>' when there are no children; describe uses it to show the element.
	 */
	public final AbstractTextAppender writeStart(AbstractTextAppender i, boolean attributes) {
		i.appendChar('<').appendNullable(name());
		if (attributes) {
			MapCollection m = attributes();
			String[] keys = new String[m.size()];
			m.keys(keys);
			ArraySort.sort(Comparators.CASE_INSENSITIVE, keys);
			for (int i2 = 0; i2 < keys.length; i2++) {
				String k1 = keys[i2];
				i.appendChar(' ');
				i.appendNullable(k1);
				i.appendChar('=');
				XmlEscaper.writeAttributeValue(i, (String) m.get(keys[i2]), false, null);
			}
		}
		if (childList().isEmpty())
			i.appendChar('/');
		i.appendChar('>');
		return i;
	}

	@Override
	public final NamedSource getAttributeNode(String name) {
		// A null name yields the element itself as the source.
		return name != null ? new AttributeRef(this, name) : this;
	}

	public final int childCount() {
		return childList().size();
	}

	/**
	 * Interns the name so the reference comparison below finds equal names; each call returns a
	 * new list, and a null name gives a copy of all children.
	 */
	public final IndexedList childrenNamed(String name) {
		if (name != null) {
			name = name.intern();
			IIterator a = childList().iterator();
			IndexedList r = new CircularArrayList(4);
			while (a.hasNext2()) {
				XmlElement c;
				if ((c = (XmlElement) a.next()).name() == name) {
					r.add(c);
				}
			}
			return r;
		} else {
			return new CircularArrayList(childList());
		}
	}

	public static final ObjectComparator comparator = new NodeComparator();

	/**
	 * Returns the default when no child matches and the single match when there is one; two or
	 * more matches throw.
	 */
	public final XmlElement childNamedOr(String childName, XmlElement defaultValue) throws ChainedException {
		Collection r = childrenNamed(childName);
		if (r.size() != 0) {
			if (r.size() > 1)
				throw new ChainedException(this, "This element should have at most one child with name " + childName);
			else
				defaultValue = (XmlElement) r.getFirstKey();
		}
		return defaultValue;
	}

	/**
	 * Text nodes are described by their text, and other elements by their start tag, with
	 * attributes shown only when there is no usable location. Example: a childless 'item' element
	 * with a known location, asked about attribute 'id', gives "<item/> attribute 'id' at "
	 * followed by the location.
	 */
	private String describe(String attribute) {
		SourceLocation2 loc = getSource();
		CharArray b = new CharArray();
		String t = text();
		if (t == null)
			writeStart(b, loc == null || loc == XmlParser.UNSPECIFIED_STREAM_SOURCE);
		else
			b.appendNullable(CharsetUtil.describeText(t));
		if (attribute != null) {
			b.appendNullable(" attribute '");
			b.appendNullable(attribute);
			b.appendChar2('\'');
		}
		if (loc != null)
			b.appendNullable(" at ").appendObject(loc);
		return b.toString();
	}

	/**
	 * Returns the first match in child order; a null name always yields the default.
	 */
	public final XmlElement childOrDefault(String childName, XmlElement defaultValue) {
		if (childName != null) {
			childName = childName.intern();
			IIterator a = childList().iterator();
			while (a.hasNext2()) {
				XmlElement c;
				if ((c = (XmlElement) a.next()).name() == childName) {
					return c;
				}
			}
		}
		return defaultValue;
	}

	static String describeNode(XmlElement node, String attribute) {
		return node.describe(attribute);
	}

	@Override
	public final String describe() {
		return describe(null);
	}

	@Override
	public final AbstractTextAppender copyTo(AbstractTextAppender i) {
		new XmlFormatter(i).write(this);
		return i;
	}

	/**
	 * Does nothing by default; WrappedElement forwards the call to its target.
	 */
	public void setSkipClose(boolean b) {}

	public final XmlElement onlyChild() throws ChainedException {
		if (childList().size() != 1) {
			throw new ChainedException(this, "This element should have exactly one child");
		}
		return (XmlElement) childList().getFirstKey();
	}

	/**
	 * Accepts several matches and returns the first, unlike requireChild, which demands exactly
	 * one.
	 */
	public final XmlElement child(String childName) throws ChainedException {
		XmlElement r = childOrDefault(childName, null);
		if (r == null)
			throw new ChainedException(this, "This element should have a child with name " + childName);
		else
			return r;
	}

	public final XmlElement asWrapped() {
		return WrappedElement.wrap(this);
	}

	public final XmlElement requireChild(String childName) throws ChainedException {
		Collection r = childrenNamed(childName);
		if (r.size() != 1)
			throw new ChainedException(this,
					"This element should have exactly one child with name " + childName + "; not " + r.size());
		return (XmlElement) r.getFirstKey();
	}

	@Override
	public final String getAttribute(String name) throws ChainedException {
		String r = getAttributeOrDefault(name, null);
		if (r == null)
			throw new ChainedException(this, "A '" + name + "' attribute is required here");
		return r;
	}

	public final void writeTo(OctoBuffer o) {
		writeTo(new Utf8Writer(o));
	}

	public final String toXmlString() {
		return writeTo(new CharArray()).toString();
	}

	/**
	 * Flag 16 turns on collapseRuns, so runs of more than three same-named children are
	 * summarised; indentation, line wrapping and sorted attributes stay on.
	 */
	public final String toIndentedString() {
		return toStringIndented(16);
	}

	public final String toStringIndented(int flags) {
		CharArray b = new CharArray();
		writeTo(flags, b);
		b.trim();
		return b.toString();
	}

	/**
	 * Goes through copyTo, which uses the formatter with all flags clear.
	 */
	public final String toString() {
		CharArray b = new CharArray();
		copyTo(b);
		b.trim();
		return b.toString();

	}

	public final AbstractTextAppender writeTo(int flags, AbstractTextAppender out) {
		new XmlFormatter(out, flags).write(this);
		return out;
	}

	public final void expectName(String name) throws ChainedException {
		// The reference check is a fast path for interned names; on a match the skip-close setting
		// is cleared.
		if (name == name() || name.equals(name()))
			setSkipClose(false);
		else
			throw new ChainedException(this, "This should be a <" + name + "> node");
	}

	public final AbstractTextAppender writeTo(AbstractTextAppender i) {
		// short end tags, no line wrapping, raw attribute values, unsorted attributes
		new XmlFormatter(i, 195).write(this);
		return i;
	}

	/** The value of the attribute named by the key, or null; so settings can be read from an element. */
	@Override
	public final Object get(Object key) {
		return attributes().get(key);
	}

	public IMapIterator attributeIterator() {
		return attributes().iterator_2();
	}

}
