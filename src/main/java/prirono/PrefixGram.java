/*
 * Connector that wraps another stream factory, the dispatcher, with an integer prefix kind: depth
 * and maximum size are the dispatcher's plus fixed amounts, the kind is the dispatcher's, and it
 * renders as a "prefixgram" XML element or as the dispatcher's text followed by the kind in
 * brackets.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.collect.util.MapCollection;
import prirono.collect.util.PooledLinkedList;
import prirono.util.AbstractTextAppender;
import prirono.util.xml.XmlNode;

public final class PrefixGram extends SocksConnector {

	public PrefixGram(final int kind, final AbstractStreamFactory dispatcher) {
		this(kind, dispatcher, null);
	}

	@Override
	public int getDepth() {
		// Depth adds 2 and getMaxSize adds 9 to the dispatcher's; e.g. depth 1 and size 100 give 3
		// and 109.
		return 2 + dispatcher.getDepth();
	}

	@Override
	public int getMaxSize() {
		return 9 + dispatcher.getMaxSize();
	}

	@Override
	public int getKind2() {
		return dispatcher.getKind2();
	}

	@Override
	protected XmlNode createXml(final HashMap args) {
		final PooledLinkedList children = new PooledLinkedList();
		// A matching UDP dispatcher is flattened into attributes; any other dispatcher becomes a
		// nested child element.
		args.put("prefix", Integer.toString(kind));
		if (dispatcher instanceof UdpAddress && matches(dispatcher)) {
			((UdpAddress)dispatcher).storeTo(args);
		} else {
			children.add(dispatcher.toXml2());
		}
		return new XmlNode("prefixgram", args, children);
	}

	PrefixGram(final int kind, final AbstractStreamFactory dispatcher, final MapCollection props) {
		// The value passed up has its upper 16 bits set; e.g. kind 5 becomes 0xFFFF0005.
		super(0xFFFF0000 | kind, dispatcher, props);
	}

	@Override
	public AbstractTextAppender copyTo(final AbstractTextAppender content) {
		// The dispatcher writes its own text first; the kind follows in square brackets.
		return this.dispatcher.copyTo(content).appendChar('[').appendInt(this.kind).appendChar(']');
	}
}
