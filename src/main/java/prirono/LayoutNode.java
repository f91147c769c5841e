package prirono;

/**
 * Layout information for one node.
 */
public abstract class LayoutNode 
{
    abstract QueueItem getItem();
    Layout layout;

    final int rightEdge() 
    {
	// The width is taken at this node's top row.
	return left 
	    + layout.coordinates.widthAt(top);
    }

    /**
     * The node goes at (x, y) if x clears the right edge of the previous node, or of the origin
     * when there is none. Otherwise it is left-aligned with that reference and moved down by y.
     */
    final void place(LayoutNode previous) 
    {
	Coordinates coordinates = layout.coordinates;
	int offsetX = previous != null ? previous.left : coordinates.originX;
	int offsetY = previous != null ? previous.top : coordinates.originY;
	if ((offsetX 
	    + coordinates.widthAt(offsetY))
	    <= x) 
	{ /* It will fit! */
	    left = x;
	    top = y;
	}
	else 
	{ /* Place below. */
	    left = offsetX;
	    top = offsetY + y;
	}
    }

    int x;
    int y;

    /**
     * The top left corner of the node.
     */
    int left;
    int top;

    /**
     * The next node in the list.
     */
    LayoutNode next;

    boolean busy;

    Caption captions;

    // Queue use (WorkQueueConnection): rescheduled by timeout, enqueue time, cost charged, holder.
    boolean placed;
    int width;
    int height;
    WorkQueueConnection parent;
}
