package prirono;

import prirono.syncexec2.SyncTSComponent;

public interface ConnectionHandler extends EventSink, ManagedSocket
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

	/**
	 * Returns false when binding fails; IntercomAddress then fails the connect.
	 */
	boolean attach(SyncTSComponent component, EventListener listener);
}
