package prirono.syncexec2;

/** A status with the fixed code 40004 that holds a reason.
 * 
 * Its detail is the status itself, so each instance is distinct.
 */
public class SyncStatus implements Status {

	public static final SyncStatus STOP_CALLED = new SyncStatus("Stop called");
	public static final SyncStatus NEVER_MIND = new SyncStatus("Never mind");
	public static final SyncStatus SHUTDOWN_CALLED = new SyncStatus("Shutdown called");
	public static final SyncStatus SHUTDOWN_STOP_CALLED = new SyncStatus("SHUTDOWN_STOP_CALLED");
	final Object reason;
	
	/** The status code is always 40004 */ 
	@Override
	public final int getCode() {
		return 40004;
	}
	
	@Override
	public String toString() {
		// Throws NullPointerException when reason is null.
		return reason.toString();
	}
	
	private SyncStatus(Object reason) {
		this.reason = reason;
	}

	SyncStatus(Object reason, SyncStatus unused) {
		this(reason);
	}
	
	public SyncStatus(String msg) {
		this((Object) msg);
	}

	/**
	 * The wrapper's message is null, and x serves as both its cause name and its reason.
	 */
	public static final SyncStatus of(Object x) {
		return new ContextEntry(null, x, x);
	}

	@Override
	public final Object getDetail() {
		return this;
	}
	
	/** Return a new context entry for this status giving a message and the class of the cause.
	 */
	public final SyncStatus withMessage(String message, ShutdownRegistry cause) {
		// Records the cause's class, or "(null)", rather than the cause object.
		return new ContextEntry(message, causeName(cause), this);
	}
	
	private static Object causeName(ShutdownRegistry cause) {
		return cause == null ? "(null)" : cause.getClass();
	}
	
	/**
	 * This status was caused by <code>cause</code>.
	 * @param cause
	 */
	public final SyncStatus withCause(ShutdownRegistry cause) {
		return causedBy(cause, this);
	}
	
	public static SyncStatus causedBy(ShutdownRegistry cause, Object reason) {
		return new ContextEntry(null, causeName(cause), reason);
	}
	/**
	 * Skips nested ContextEntry reasons down to the first value that is not one.
	 */
	final Object resolve() {
		Object p = reason;
		while (p instanceof ContextEntry) {
			p = ((ContextEntry) p).reason;
		}
		return p;
	}
	
	final Object resolved() {
		return resolve();
	}

	/**
	 * Wraps only next; this status is not kept.
	 */
	SyncStatus chain(Object next) {
		return new SyncStatus(next);
	}
	
}
