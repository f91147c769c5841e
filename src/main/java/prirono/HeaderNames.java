/*
 * Holds header name constants in one place, each with the Prirono- prefix. The values come from
 * HeaderName.intern, so they are evaluated when the interface is first initialized rather than
 * inlined at compile time, and other code reads them by reference.
 */
package prirono;

/**
 * List all known headers in one place.
 */

public interface HeaderNames {

	/**
	 * In an interface every field is implicitly public, static and final, so the modifiers spelled
	 * out on each constant change nothing.
	 */
	public final static HeaderName TYPE = HeaderName.intern("Prirono-Type");

	public final static HeaderName CLIENT = HeaderName.intern("Prirono-Client");

	public final static HeaderName VARIANT = HeaderName.intern("Prirono-Variant");

	public static final HeaderName PROGRAM_TYPE = HeaderName.intern("Prirono-ProgramType");

	public static final HeaderName PLATFORM = HeaderName.intern("Prirono-Platform");

	/**
	 * The digit belongs to the header text as well: Prirono-Update2.
	 */
	public static final HeaderName UPDATE2 = HeaderName.intern("Prirono-Update2");

	public static final HeaderName HASH = HeaderName.intern("Prirono-Hash");

	public static final HeaderName SENDER = HeaderName.intern("Prirono-Sender");

	/**
	 * VERSION, SUA_VERSION and PROTOCOL_VERSION are three separate headers, each with its own
	 * text.
	 */
	public static final HeaderName VERSION = HeaderName.intern("Prirono-Version");

	public static final HeaderName SUA_VERSION = HeaderName.intern("Prirono-SuaVersion");

	public static final HeaderName SERVER_NUMBER = HeaderName.intern("Prirono-ServerNumber");

	public static final HeaderName SEQUENCE = HeaderName.intern("Prirono-Sequence");

	public static final HeaderName TRACKER = HeaderName.intern("Prirono-Tracker");

	/**
	 * Field and text differ in form here: PRIRONO_ID holds Prirono-Id.
	 */
	public static final HeaderName PRIRONO_ID = HeaderName.intern("Prirono-Id");

	/**
	 * LMASK, LMASK_VERSION and LMASK_KEY share a stem but are distinct header names.
	 */
	public static final HeaderName LMASK = HeaderName.intern("Prirono-LMask");

	public static final HeaderName LMASK_VERSION = HeaderName.intern("Prirono-LMaskVersion");

	public static final HeaderName LMASK_KEY = HeaderName.intern("Prirono-LMaskKey");

	public static final HeaderName RECEIVER = HeaderName.intern("Prirono-Receiver");

	public static final HeaderName LLEVEL = HeaderName.intern("Prirono-LLevel");

	public static final HeaderName SERVICE_USER = HeaderName.intern("Prirono-ServiceUser");

	public static final HeaderName PROTOCOL_VERSION = HeaderName.intern("Prirono-ProtocolVersion");

	public static final HeaderName TIME_KNOWN = HeaderName.intern("Prirono-TimeKnown");

	public static final HeaderName START_TIME = HeaderName.intern("Prirono-StartTime");

	public static final HeaderName CLIENT_HASH = HeaderName.intern("Prirono-ClientHash");

	public static final HeaderName DESCRIPTION = HeaderName.intern("Prirono-Description");

	public static final HeaderName SESSION_ID = HeaderName.intern("Prirono-SessionId");

	public static final HeaderName BODY_HASH = HeaderName.intern("Prirono-BodyHash");

	public static final HeaderName RECEIVED_COUNT = HeaderName.intern("Prirono-ReceivedCount");

	public static final HeaderName SENT_COUNT = HeaderName.intern("Prirono-SentCount");

	public static final HeaderName LOG_LAST = HeaderName.intern("Prirono-LogLast");

}
