/*
 * Runnable linking two lifecycle objects: when run, it drops itself from the dependent if the
 * other is already shut down, or else unregisters itself there and makes the other take over the
 * dependent's status under the stored reason name. Equality uses only the identities of the pair.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.Logger;
import prirono.util.HashMix;

/** Shuts down a component once a component essential for it has shut down
 *
 */
public final class EssentialShutdownCheck implements Runnable {

	private final Operation dependent;
	private final LifecycleComponent essentialFor;
	private final int hash;
	private final String reasonName;

	@Override
	public void run() {
		// Already shut down, so there is nothing to take over and only the registration on the
		// dependent is dropped.
		if (essentialFor.isShutdown()){
			dependent.withdrawTask(this);
			return;
		}
		Assert.logAssertion(dependent.isShutdown());

		essentialFor.unregisterRunnable(this);
		Logger.logLevel(essentialFor+" shuts down("+dependent.getStatusName()+") because so did essential "+dependent, 15, "ImmShutdwn");

		essentialFor.takeOverStatus((ShutdownState) dependent, reasonName);
	}


	private EssentialShutdownCheck(LifecycleComponent essentialFor, Operation dependent, String toApply) {
		this.dependent = dependent;
		this.essentialFor = essentialFor; 
		// Computed once from both objects' hash codes, so it agrees with equals, which compares
		// the same two objects by identity.
		this.hash = HashMix.hashInts(essentialFor.hashCode(), this.dependent.hashCode());
		this.reasonName = toApply;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result;
		if (!(obj instanceof EssentialShutdownCheck))
			result = false;
		else {
			EssentialShutdownCheck ec = (EssentialShutdownCheck)obj;
			result =  ec.essentialFor == essentialFor && ec.dependent == dependent;
		}
		return result;
	}
	@Override
	public int hashCode() {
		return hash;
	}
	@Override
	public String toString(){
		return "[["+dependent+" is essential for "+essentialFor+"]]";
	}

	EssentialShutdownCheck(LifecycleComponent essentialFor, Operation dependent, String toApply, EssentialShutdownCheck ignored) {
		this(essentialFor, dependent, toApply);
	}

}
