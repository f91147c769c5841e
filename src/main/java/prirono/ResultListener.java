package prirono;

/**
 * Receives datagrams.
 */
public interface ResultListener
{
	/**
	 * Called with a received datagram.
	   @param packet
	     The datagram that was received.
	 */
	void onResult(ReceivedDatagram packet);
}
