/*
 * Orders XML element trees for sorting and equality checks. The same reference, including two
 * nulls, compares equal, and null sorts first. Otherwise elements are ordered by name, then text,
 * attribute count, child count and attribute map, and finally by child list.
 */
package prirono.util.xml;

import prirono.Assert;
import prirono.collect.util.CollectionComparator;
import prirono.collect.util.Comparators;
import prirono.collect.util.MapComparator;
import prirono.collect.util.ObjectComparator;

public class NodeComparator implements ObjectComparator {
	NodeComparator() {}

	@Override public int compare(Object l2, Object r2) {
		int r = 0;
		if (l2 == r2) // same node
		;
		else if (l2 == null)
			r = -1;
		else if (r2 == null)
			r = 1;
		else {
			XmlElement l = (XmlElement) l2;
			XmlElement r1 = (XmlElement) r2;
			// Names are expected to be interned, so differing references with equal content log an
			// assertion and the comparison goes on.
			if (l.name() != r1.name()) {
				r = Comparators.STRING.compare(l.name(), r1.name());
				if (r != 0)
					return r;
				else
					Assert.logAssertion(false, "XmlNode names not properly interned!");
			}

			if (l.text() != r1.text()) {
				r = Comparators.STRING.compare(l.text(), r1.text());
				if (r != 0)
					return r;
			}

			r = l.attributes().size() - r1.attributes().size();
			if (r == 0) {
				r = l.childCount() - r1.childCount();
				if (r == 0) {
					r = attributeComparator.compare(l.attributes(), r1.attributes());
					if (r == 0) {
						r = childComparator.compare(l.childList(), r1.childList());
					}
				}
			}
		}
		return r;
	}

	private final ObjectComparator attributeComparator = new MapComparator(Comparators.STRING, Comparators.STRING);
	/**
	 * Passing this makes child lists compare element by element with this same ordering, recursing
	 * down the tree.
	 */
	private final ObjectComparator childComparator = new CollectionComparator(this);

}
