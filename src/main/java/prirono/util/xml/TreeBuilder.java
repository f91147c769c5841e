/*
 * Collects the content nodes of one element while parsing and merges runs of characters into text
 * nodes. Characters go into the shared buffer b. Pending text is turned into a node before each
 * added child, before absorbing another builder's nodes and in finish, so text keeps its place in
 * document order.
 */
package prirono.util.xml;

import prirono.collect.util.PooledLinkedList;
import prirono.util.CharArray;
import prirono.util.SourceLocation2;

public final class TreeBuilder {
	final XmlParser owner;
	private final PooledLinkedList nodes;
	private SourceLocation2 pendingStart;
	private SourceLocation2 pendingEnd;
	private final CharArray b;
	// set once text with a start location has been emitted; later text is then kept too
	boolean dirty;

	public void appendChar(char c) {
		b.appendChar2(c);
		pendingEnd = owner.source;
	}

	public void addNode(XmlNode child) {
		flushText();
		nodes.add(child);
	}

	private void flushText() {
		if (pendingStart != null) {
			nodes.add(new XmlTextNode(pendingStart, b.toString()));
			dirty = true;
		} else if (pendingEnd != null && dirty) {
			nodes.add(new XmlTextNode(pendingEnd, b.toString()));
		}
		b.clear();
		pendingStart = null;
		pendingEnd = null;
	}

	public TreeBuilder(XmlParser w) {
		owner = w;
		nodes = new PooledLinkedList();
		pendingStart = null;
		pendingEnd = null;
		b = new CharArray();
	}

	public PooledLinkedList finish() {
		flushText();
		return nodes;
	}

	public CharArray textBuffer(SourceLocation2 namedSource) {
		if (pendingStart == null)
			pendingStart = namedSource;
		return b;
	}

	public void absorb(TreeBuilder treeBuilder2) {
		flushText();
		nodes.addAllFrom(treeBuilder2.finish());
	}

}
