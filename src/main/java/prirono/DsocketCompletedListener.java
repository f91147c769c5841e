/*
 * Runnable that releases an octostream socket and then decides whether its base is dispatched on
 * the "dsocket" path.
 */
package prirono;

public class DsocketCompletedListener implements Runnable {
	final OctostreamSocket owner;
	public String toString() {
		return "DsocketCompletedListener for " + owner;
	}

	DsocketCompletedListener(OctostreamSocket owner0) {
		this.owner = owner0;
	}

	public void run() {
		owner.release();

		// With no link the base is dispatched unless its status code is 40036; when the socket has
		// moved, the moved-to socket's timeout completion is removed from that socket's base
		// instead of dispatching.
		if(OctostreamSocket.linkOf(owner)  ==  null)
			{
			if(OctostreamSocket.baseOf(owner).getStatusCode() != 40036)
				OctostreamSocket.dispatchOn(owner, OctostreamSocket.baseOf(owner), "dsocket");
		}
			else if(OctostreamSocket.movedToOf(owner) != null)
				{
				OctostreamSocket.baseOf(OctostreamSocket.movedToOf(owner)).removeCompletion(
						OctostreamSocket.timeoutOf(OctostreamSocket.movedToOf(owner)));
		}else
			OctostreamSocket.dispatchOn(owner, OctostreamSocket.baseOf(owner), "dsocket");
	}
}
