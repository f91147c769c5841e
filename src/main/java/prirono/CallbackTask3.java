/*
 * Runnable that, when run, asks the held SessionStateSync to update its state.
 */
package prirono;

public class CallbackTask3 implements Runnable {
	@Override
	public void run() {
		this.state.updateState();
	}

	final SessionStateSync state;
	CallbackTask3(final SessionStateSync state) {
		super();
		this.state = state;
	}

}
