/*
 * Runnable that relinks target to the socket it moved to, using OctostreamSocket's static
 * movedToOf and moveLink helpers.
 */
package prirono;

public class ResultDispatcher2 implements Runnable {

	@Override
	public void run() {
	    OctostreamSocket.moveLink(OctostreamSocket.movedToOf(this.target), this.target);
	}

	final OctostreamSocket target;

	ResultDispatcher2(final OctostreamSocket this1) {
		this.target = this1;
	}
}
