package prirono;

import prirono.syncexec2.CompletableBase;

/** Base class for counter setters registered with a request tracker.
 */
public abstract class CounterSetter extends CompletableBase implements BoundsException {
	final long flags;

	abstract void writeTo(MessageListener values);

	boolean closed = false;
	final RequestTracker owner;
	final CounterSystem registry;
	final Object[] args;
	final QualifiedName target;

	/** Removes this setter from consideration.
	 * @return true if the setter was removed; false
	 * if it was closed already.
	 */
	final boolean close() {
		// Closing again returns false and does nothing more.
		boolean were = true;
		if (closed)
			were = false;
		else {
			closed = true;
			// Setters with bit 0x200000000 were never registered, so closing skips unregistration.
			if ((flags & 0x200000000L) == 0) {
				owner.requestList.remove(this);
				registry.detachCounter(this);
			}
		}
		return were;
	}

	CounterSetter(long flags, QualifiedName t,
			RequestTracker router, Object[] v) {
		this.flags = flags;
		this.owner = router;
		this.registry = router.owner;
		this.args = v;

		// Without the bit, the setter joins the request list and the registry returns the target.
		// With the bit, t is kept as given.
		if ((0x200000000L & flags) == 0) {
			router.requestList.add(this);
			this.target = registry.attachCounter(this, t);
		} else
			this.target = t;
	}

	/** String representation of this object for debugging.
	 */
	@Override
	public final String toString() {
		// Null only when the registry's attachCounter returned null.
		return target == null ? "Uninitialized CounterSetter"
			: "CounterSetter for " + target.format((short)-1);
	}
}
