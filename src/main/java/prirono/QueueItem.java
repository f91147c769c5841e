package prirono;

import prirono.collect.util.CircularArrayList;
import prirono.collect.util.ObjectComparator;

/**
 * A unit of work that a TaskBalancer spreads over its connections. Each connection holding the
 * item keeps it in a LayoutNode; the nodes stay with the item and are reused once detached.
 */
public abstract class QueueItem {

    /** Orders by enqueue stamp, then by sequence number. */
    public static final ObjectComparator defaultComparator = new ObjectComparator() {
        @Override
        public int compare(Object o1, Object o2) {
            QueueItem a = (QueueItem) o1;
            QueueItem b = (QueueItem) o2;
            if (a.priority != b.priority) {
                return a.priority < b.priority ? -1 : 1;
            }
            return a.index - b.index;
        }
    };

    TaskBalancer queue;
    int index;
    int priority = Integer.MAX_VALUE;
    int capacity;
    int refs;
    boolean locked;
    boolean scheduled;
    boolean done;
    boolean queued;
    boolean timedOut;

    private final CircularArrayList nodes = new CircularArrayList(2, false);

    protected abstract int getSize();

    protected abstract void onRelease();

    public abstract String getName();

    public abstract boolean isExpired();

    /** True when the item is held by no more connections than it was late on. */
    boolean isFull() {
        return refs <= capacity;
    }

    /** The node of this item on conn; with null, a detached node that can be reused. */
    final LayoutNode findOwner(WorkQueueConnection conn) {
        for (int i = 0; i < nodes.size(); i++) {
            LayoutNode node = (LayoutNode) nodes.get(i);
            if (node.parent == conn) {
                return node;
            }
        }
        return null;
    }

    final void addNode(LayoutNode node) {
        nodes.add(node);
    }

    /** Drops the detached nodes. */
    final void unlink() {
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (((LayoutNode) nodes.get(i)).parent == null) {
                nodes.removeAt(i);
            }
        }
    }

    /** Completes the item on every connection that holds it. */
    protected void complete() {
        Object[] held = new Object[nodes.size()];
        nodes.copyInto(held, 0);
        for (Object o : held) {
            WorkQueueConnection conn = ((LayoutNode) o).parent;
            if (conn != null) {
                conn.complete(this);
            }
        }
    }

    /** Frees the item once no connection holds it and no queue has it locked. */
    final void release() {
        if (refs <= 0 && !locked) {
            nodes.clear();
            onRelease();
        }
    }

    @Override
    public String toString() {
        return getName() + '#' + index;
    }
}
