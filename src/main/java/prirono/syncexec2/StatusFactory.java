/*
 * Static helpers that build Status values and walk ValueSource chains.
 */
package prirono.syncexec2;

import prirono.Assert;
import prirono.util.AbstractTextAppender;

public final class StatusFactory {

	/**
	 * Reuses the context's reason when it is a Status with the same code. Otherwise it wraps the
	 * reason in an ObjectStatus with the context's code: a reason of code 40029 under a context
	 * code 40001 becomes ObjectStatus(40001, reason).
	 */
	public static Status fromContext(ShutdownState context) {
		int code = context.getStatusCode();
		Object resolved = context.getReason();
		Status status;
		if (resolved instanceof Status) {
			status = (Status) resolved;
			if (status.getCode() == code)
				return status;
		} else {
			Assert.logAssertion(context.isShutdown());
		}
		status= new ObjectStatus(code, resolved);
		return status;
	}
	
	/**
	 * A null or empty name, or a done context, falls back to fromContext. Otherwise a StatusReason
	 * keeps the context together with the name.
	 */
	public static Status fromContextNamed(ShutdownState context, String name) {
		if (name==null || name.length()==0 || context.isDone())
			return fromContext(context);
		return new StatusReason(context, name);
	}
	
	/**
	 * Follows getValue until it reaches something that is not a ValueSource; a null input returns
	 * null.
	 */
	public static Object unwrapAll(Object status) {
		Object resolved = status;
		while (resolved instanceof ValueSource) {
			resolved = ((ValueSource) resolved).getValue();
		}
		return resolved;
	}
	/**
	 * Prefers a predefined status from StatusCodes and only builds a FixedStatus named by
	 * StatusMessages when none exists.
	 */
	public static Status forCode(int code) {
		Status status = StatusCodes.fromCode(code);
		if (status == null) {
			status = createStatus(code, StatusMessages.describe(code));
		}
		return status;
	}
	public static Status createStatus(int code,String name) {
		return new FixedStatus(code, name);
	}
	/**
	 * Writes each link's own text followed by nl, then the final non-ValueSource value, so a chain
	 * of two links gives three pieces separated by two nl strings.
	 */
	public static void writeChain(AbstractTextAppender buffer, Object chain, String nl) {
		Object cursor = chain;
		while (cursor instanceof ValueSource) {
			ValueSource source = (ValueSource) cursor;
			source.appendTo(buffer);
			buffer.appendNullable(nl);
			cursor = source.getValue();
		}
		buffer.appendObject(cursor);
	}
}
