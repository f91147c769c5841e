/*
 * Moves its StateManager from state 1 to state 2, takes the next proxy as the default mask,
 * reports it through onState and enqueues the subscriptions; in other states it does nothing.
 */
package prirono;

public class StateAdvancer implements Runnable {
	
	final StateManager owner;
	
	StateAdvancer(StateManager parent) {
		this.owner = parent;
	}
	
	@Override
	public void run() {
		boolean ok = true;
		if (StateManager.stateOf(this.owner) == 1) {
			StateManager.setStateOf(this.owner, (short) 2);
			Assert.verify(StateManager.closedOf(this.owner) ? false : ok);
			this.owner.defaultMask = StateManager.componentOf(this.owner).
					getClockTimer().getOwnerTable().nextProxy();
			this.owner.onState(owner.defaultMask);
			StateManager.componentOf(this.owner).
					enqueueReady(this.owner.subscriptions);
		}
	}
}
