package prirono;

import prirono.syncexec2.Listener;
import prirono.util.DataReader;

/** A socket that can be read from and written to, with handlers for events.
 */
public interface PeerSocket extends Listener {
	public int writeFrom(DataReader v);

	public int writeFromLimit(DataReader v, int t);

	public int write(byte[] b, int p, int l);

	public void onClosed();

	public void close();

	public int available();

	/**
	 * Replaces the write handler. removeWriteHandler clears it only while the given handler is still
	 * current.
	 */
	public void installWriteHandler(Callback2 h);

	/** Unsets the given handler if it is the current one.
	 * @param h the handler to unset.
	 */
	public void removeWriteHandler(Callback2 h);
}
