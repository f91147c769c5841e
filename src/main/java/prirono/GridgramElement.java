/*
 * Wraps another stream factory as a gridgram element: createXml emits a "gridgram" node whose
 * attributes or child describe the wrapped dispatcher, copyTo renders it as text, and depth and
 * kind are taken from the dispatcher.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.xml.XmlNode;

public final class GridgramElement
    extends SocksConnector
{

    @Override
    protected XmlNode createXml(HashMap attributes)
    {
	PooledLinkedList children
	    = new PooledLinkedList();
	// Kind 65533 writes no threshold attribute.
	if (kind != 65533)
	    attributes.put
		("threshold",
		 Integer.toString(kind));
	// A matching UdpAddress is folded into the node's own attributes; any other dispatcher becomes
	// a child node.
	if (dispatcher instanceof UdpAddress
	    && matches(dispatcher))
	    ((UdpAddress) dispatcher).storeTo(attributes);
	else
	    children.add(dispatcher.toXml2());
	return new XmlNode("gridgram", attributes, children);
    }

    @Override
    public prirono.util.AbstractTextAppender copyTo(prirono.util.AbstractTextAppender sb) {
	dispatcher.copyTo(sb);
	// For kind 42 the dispatcher's text is followed by "[<42]".
	return sb.appendChar('[').appendChar('<').appendInt(kind).appendChar(']');
    }

    @Override
    public int getDepth() {
	return dispatcher.getDepth() + 7;
    }

    @Override
    public int getKind2() {
	return dispatcher.getKind2();
    }

    public GridgramElement(int value, AbstractStreamFactory subtree)
    {
	this(value, subtree, 
	     null);
    }

    GridgramElement(int value, AbstractStreamFactory subtree, 
		    MapCollection stat)
    {
	// Only the low 16 bits of value are passed on, so -1 arrives as 65535.
	super(value & 0xffff, subtree, stat);
    }


}
