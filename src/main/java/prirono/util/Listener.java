/*
 * Collects Runnables in a set and runs them when fired. In once mode, firing sets the set to null
 * to mark it fired, and a later add runs its runnable straight away instead of storing it.
 * Otherwise the set stays, so each fire runs every current listener again. A single listener runs
 * directly on the caller's thread, while two or more are handed as a collection to
 * Executor.executeInContext.
 */
package prirono.util;

import prirono.Assert;
import prirono.collect.util.CircularArrayList;
import prirono.collect.util.Collection;
import prirono.collect.util.HashArraySet;

public final class Listener implements Runnable {
	private final boolean once;
	private HashArraySet listeners = new HashArraySet(4);

	public Listener() {
		this(false);
	}
	public Listener(boolean once) {
		this.once = once;
	}

	public Runnable wrapForward(Runnable f) {
		return new ForwardingRunnable(this, f);
	}

	public Runnable addTracked(Runnable parent) {
		add(parent);
		return wrapDetachable(parent);
	}

	public Runnable wrapDetachable(Runnable parent) {
		return new DetachingRunnable(this, parent);
	}

	public boolean remove(Runnable runnable) {
		return listeners != null ? listeners.removeKey(runnable) : false;
	}

	/**
	 * In once mode after firing, the runnable runs now on the caller's thread.
	 */
	public void add(Runnable runnable) {
		if (once && listeners==null)
			runnable.run();
		else

			listeners.addKey(runnable);
	}

	@Override
	public void run() {
		fire();
	}

	public void fire() {
		if (listeners != null) {
			if (listeners.isEmpty()) {
				if (once)
					listeners = null;
				return;
			}

			if (listeners.size() == 1) {
				Runnable task = (Runnable) listeners.getFirstKey();
				// The set is cleared before task runs, so an add made from inside task sees the
				// fired state and runs at once.
				if (once)
					listeners = null;
				task.run();
				return;
			}

			Collection ordered;
			if (once) {
				ordered = listeners;
				listeners = null;
			} else
				ordered = new CircularArrayList(listeners.keys(), false);

			Executor.executeInContext(ordered);
		}
	}

	public boolean isFired() {
		// Asserts once mode, since a reusable listener never reaches the null fired state.
		Assert.logAssertion(once);
		return listeners == null;
	}

	@Override
	public String toString() {
		return listeners == null ? "Listener(" + super.toString() + ","
				+ once + ",fired)" : "Listener(" + super.toString() + "," + once
				+ "," + listeners.size() + ")";
	}
}
