/*
 * Presents an element as a view whose children are wrapped as well, so a whole subtree can be
 * handed out through wrappers. Name, text, attributes, source and setSkipClose forward to the
 * target element.
 */
package prirono.util.xml;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.CollectionConstants;
import prirono.collect.util.IIterator;
import prirono.collect.util.IMapIterator;
import prirono.collect.util.MapCollection;
import prirono.util.SourceLocation2;

public final class WrappedElement extends XmlElement {
	/**
	 * Only XmlNode instances get a wrapper; any other element is returned unchanged.
	 */
	static XmlElement wrap(XmlElement e) {
		if ((e instanceof XmlNode)) {
			return new WrappedElement(e);
		} else {
			return e;
		}
    }

	/**
	 * Builds the wrapped child list on the first call and caches it, so later changes to the
	 * target's children are not seen through this wrapper.
	 */
	@Override public CollectionConstants childList() {
		if (children==null) {
			CollectionConstants c2 = target.childList();
			CircularArrayList l= new CircularArrayList(c2.size());
			for (IIterator ic=c2.iterator();ic.hasNext2();) {
				l.add(wrap((XmlElement) ic.next()));
			}
			children= l;
		}
 		return children;
   }
	@Override public void setSkipClose(boolean b) {
		target.setSkipClose(b);
   }

	private XmlElement target;
	private CircularArrayList children;

	WrappedElement(XmlElement e) {
		target=e;
	}

	@Override
	public MapCollection attributes() {
        return target.attributes();
	}

		@Override
	 public boolean hasAttribute(String key) {
		return target.hasAttribute(key);
		}

	 @Override
	 public String getAttributeOrDefault(String key, String defaultValue) {
	 	return target.getAttributeOrDefault(key,defaultValue);
	 }

	 
			@Override public IMapIterator attributeIterator() { 
				return target.attributeIterator();
			}

	@Override
	public String name() {
		return target.name();
	}
	@Override
	public String text() {
		return target.text();
	}

	@Override
	public SourceLocation2 getSource() {
		return target.getSource();
	}
	
}
