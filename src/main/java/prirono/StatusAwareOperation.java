/*
 * Counter setter that can carry an error: setError records a message, writeTo sends it to the
 * listener as a named value only when an error was set, and register ignores the status and closes
 * the operation.
 */
package prirono;

import prirono.syncexec2.SyncStatus;

public final class StatusAwareOperation  extends CounterSetter
	implements Marker5 {
	public boolean hasError  =  false;
	public String errorMessage  =  null;

	public void setError(String message) {
		hasError  =  true;
		this.errorMessage = message;
	}

	public void register(SyncStatus cond) {
		close();
	}

	void writeTo(MessageListener listener) {
		if(hasError)
			listener.onMessage(target, new NamedValue(flags, errorMessage));
	}


	StatusAwareOperation(long linkCount, QualifiedName name0,
			RequestTracker upstream, Object[] values1) {
		super(linkCount, name0, upstream, values1);
	}
}
