package prirono.syncexec2;

/** 
 * A status with a fixed code and a given message
 * 
 * toString() yields the name of the code, prefixed
 * with "{#name}" before the message when the message differs from it
 */

public final class ObjectStatus implements Status {
	private final int code;
	private final Object value;

	@Override
	public int getCode() {
		return code;
	}

	ObjectStatus(int code, Object message) {
		this.code = code;
		this.value = message;
	}

	@Override
	public Object getDetail() {
		return value;
	}


	@Override
	public String toString() {
		String name = StatusMessages.describe(code);
		// Compares by reference: the bare name is used only when value is that same string object.
		// Otherwise the result is "{#name}" followed by the value.
		return name!= value ? "{"+"#"+name+"}"+value : name;
	}
		
	
}
