package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.xml.XmlNode;

public final class GridgramElement
    extends NestedRoute
{

    @Override
    protected XmlNode buildXml(HashMap attributes)
    {
	PooledLinkedList children
	    = new PooledLinkedList();
	// A threshold of 65533 is treated as the default and omitted from the XML.
	if (threshold != 65533)
	    attributes.put
		("threshold",
		 Integer.toString(threshold));
	// An endpoint that can be inlined contributes its attributes to this element. Anything else
	// becomes a nested child.
	if (inner instanceof EndpointRoute
	    && canInline(inner))
	    ((EndpointRoute) inner).addAttributes(attributes);
	else
	    children.add(inner.toXmlNode());
	return new XmlNode("gridgram", attributes, children);
    }

    @Override
    public prirono.util.TextBuilder appendTo(prirono.util.TextBuilder sb) {
	inner.appendTo(sb);
	// The text form is the inner route followed by "[<threshold]".
	return sb.append('[').append('<').appendNumber(threshold).append(']');
    }

    @Override
    public int getHeaderSize() {
	// Adds 7 bytes to the inner route's header size.
	return inner.getHeaderSize() + 7;
    }

    @Override
    public int getProtocolId() {
	return inner.getProtocolId();
    }

    public GridgramElement(int value, AbstractStreamFactory subtree)
    {
	this(value, subtree, 
	     null);
    }

    GridgramElement(int value, AbstractStreamFactory subtree, 
		    MapCollection stat)
    {
	// The threshold is cut to 16 bits: 0x1ffff becomes 65535.
	super(value & 0xffff, subtree, stat);
    }


}
