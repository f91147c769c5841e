/*
 * Copies a moved listener's requested flag to its applied flag, then, while a client is set, adds
 * the listener to its stream or removes it to match.
 */
package prirono;

@SuppressWarnings("javadoc")
public final class ReleaseTask3 extends ThrottledTask {
	final MovedListener listener;

	@Override
	void finish() {
		if(listener.client != null) {
			if(listener.applied) listener.stream.addListener(listener);
			else listener.stream.removeListener(listener);
		}
	}

	@Override
	void execute() {
		listener.applied = listener.requested;
	}

	@Override
	void prepare() { }

	ReleaseTask3(MovedListener listener2) {
		super(listener2.component, listener2);
		this.listener = listener2;
	}
}
