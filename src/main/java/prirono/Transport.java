/*
 * Interface for a packet transport: packets are written and read as DataPacket2 objects, with
 * window size, timeout deadline, option setting and listener and handler hooks, plus open, ready
 * and closed state and shutdown, reconnect, flush and reset controls.
 */
package prirono;

public interface Transport {
	public boolean write(DataPacket2 packet);

	public void setListener(Connection listener);

	public void setHandler(PacketHandler handler);

	public int getWindow();

	public void shutdown();

	public boolean isOpen();

	public boolean isClosed();

	public int getCount();

	public boolean isReady();

	public void reconnect();

	public Object setOption(int optId, Object value);

	public void setWindow(int size);

	public void setTimeout(final long deadline);

	public DataPacket2 read();

	public void flush();

	public void reset();
}
