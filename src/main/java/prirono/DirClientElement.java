package prirono;

import prirono.collect.util.HashObjectSet;
import prirono.util.xml.XmlNode;

/**
 * A dirserver key of one DirserverQuery: keeps its latest answer and tells the lookups waiting for
 * it.
 */
public final class DirClientElement extends ContentSource implements IHandledQuery {
    private final DirserverQuery owner;
    private final HashObjectSet listeners = new HashObjectSet();
    private TimedXmlNode value;

    DirClientElement(DirserverQuery owner, String name) {
        super(name);
        this.owner = owner;
    }

    /** Registers the lookup, makes the key part of the next query and returns the answer so far. */
    @Override
    TimedXmlNode read(DirectoryLookup q) {
        listeners.add(q);
        owner.queryResults.add(this);
        owner.start();
        return value;
    }

    @Override
    public void write(TimedXmlNode node) {
        value = node;
        Object[] waiting = listeners.keys();
        for (int i = 0; i < waiting.length; i++) {
            ((DirectoryLookup) waiting[i]).postAnswer(name, node, 40001);
        }
    }

    @Override
    void close(DirectoryLookup q) {
        listeners.remove(q);
    }

    /** The query is shut down: every waiting lookup ends without an answer. */
    void close() {
        notifyListeners(40004);
    }

    void notifyListeners(int reason) {
        Object[] waiting = listeners.keys();
        for (int i = 0; i < waiting.length; i++) {
            ((DirectoryLookup) waiting[i]).postAnswer(name, null, reason);
        }
    }

    /** Without an answer, or once the answer's earliest refresh time has come. */
    boolean isDue(long now) {
        return value == null || value.earliest <= now;
    }

    XmlNode getXmlNode() {
        return value == null ? null : value.node;
    }

    String getKey() {
        return name;
    }
}
