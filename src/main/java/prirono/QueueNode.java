package prirono;

/**
 * The node that places a QueueItem in one connection's queue.
 */
final class QueueNode extends LayoutNode {

    private final QueueItem item;

    QueueNode(QueueItem item) {
        this.item = item;
        item.addNode(this);
    }

    @Override
    QueueItem getItem() {
        return item;
    }
}
