package prirono;

import prirono.syncexec2.Operation;
import prirono.syncexec2.SyncTSComponent;

public interface ConnectionHandler extends EventSink, ManagedSocket, Operation
{
	Object get(int what, Object param);

	SyncTSComponent getComponent();

	int getMaxCount();

	int getPendingCount();

	void addListener(Provider listener);

	void removeListener(Provider listener);

	TransportFactory secondary();

	TransportFactory primary();

	boolean isHandled();

	void reject(String reason);

	void onMessage(String reason);

	/** Sets the receiver of the incoming packets; onRemove unsets it if it is still the one set. */
	void onAdd(ConnectionCallback callback);

	void onRemove(ConnectionCallback callback);

	/** Header bytes the handler adds to each packet. */
	int getMinSize();

	boolean post(Runnable work);

	/**
	 * Returns false when binding fails; IntercomAddress then fails the connect.
	 */
	boolean attach(SyncTSComponent component, EventListener listener);
}
