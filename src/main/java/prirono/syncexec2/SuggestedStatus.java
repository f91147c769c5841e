/*
 * Wraps a value with a suggested HTTP status. The field code is the suggestion, printed by
 * appendTo and found by codeOf, while getCode reports suggestedCode, taken from a wrapped Status
 * or else 40099. As a ValueSource it forms one link in the chains that codeOf, unwrapAll and
 * writeChain walk.
 */
package prirono.syncexec2;

import prirono.util.AbstractTextAppender;
import prirono.util.TextAppender;

/**
 * Wraps a value together with a suggested HTTP status.
 */
public final class SuggestedStatus implements TextAppender, Status, ValueSource {
	private final int code;
	private final Object value;
	private final int suggestedCode;

	/**
	 * Adds a SuggestedStatus link only when the resolved value carries no suggestion yet, so an
	 * existing suggestion is kept.
	 */
	public static SyncStatus withCode(int code, SyncStatus status) {
		Object value = status.resolved();
		return codeOf(value) == 0 ? status.chain(new SuggestedStatus(code, value)) : status;
	}
	/**
	 * A SyncStatus goes through withCode. A value already carrying a suggestion is returned as-is
	 * if it is a Status, else wrapped as ObjectStatus 40099. Anything else gets a new
	 * SuggestedStatus.
	 */
	public static Status ofCode(int code, Object value) {
		return value instanceof SyncStatus ? withCode(code, (SyncStatus) value) 
				: codeOf(value) != 0  ? value instanceof Status ? (Status) value : new ObjectStatus(40099, value)
				: new SuggestedStatus(code, value);
	}
	
	@Override
	public Object getValue() {
		return value;
	}
	
	@Override
	public int getCode() {
		return suggestedCode;
	}

	@Override
	public AbstractTextAppender copyTo(final AbstractTextAppender buf) {
		return buf.appendObject(value);
	}

	@Override
	public Object getDetail() {
		return this;
	}	
	
	@Override
	public void appendTo(final AbstractTextAppender buffer) {
		buffer.appendNullable("(suggest HTTP status ").appendInt(code).appendNullable(")");
	}
	
	@Override
	public String toString() {
		return String.valueOf(value);
	}
	
	/**
	 * Returns the code of the first SuggestedStatus met along the getValue links, or 0 when the
	 * chain ends first, so 0 means no suggestion.
	 */
	public static int codeOf(final Object p) {
		Object p2 = p;
		while (p2 instanceof ValueSource) {
			if (p2 instanceof SuggestedStatus) {
				return ((SuggestedStatus) p2).code;
			}
			p2 = ((ValueSource) p2).getValue();
		}
		return 0;
	}
	
	/**
	 * A wrapped Status keeps its detail as value and its code as suggestedCode, except that a
	 * NO_ERROR detail gives 40099. Wrapping a FixedStatus with code 40029 gives that status itself
	 * as value and suggestedCode 40029.
	 */
	public SuggestedStatus(final int code, final Object value) {
		this.code = code;
		if (value instanceof Status) {
			Status st = (Status) value;
			this.value = st.getDetail();
			if (this.value == StatusCodes.NO_ERROR) {
				suggestedCode = 40099;
			} else {
				suggestedCode = st.getCode();
			}			
		} else {
			this.value = value;
			this.suggestedCode = 40099;
		}
	}
}
