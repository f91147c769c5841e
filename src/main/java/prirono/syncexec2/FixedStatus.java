package prirono.syncexec2;

/**
 * A Status with a fixed code and text whose detail is the status itself.
 */
public class FixedStatus implements Status {

	private final int code;
	private final String text;

	@Override
	public int getCode() {
		return code;
	}

	FixedStatus(int code, String text) {
		this.code = code;
		this.text = text;
	}

	@Override
	public Object getDetail() {
		// A SuggestedStatus built from this status keeps this object itself as its value.
		return this;
	}

	
	@Override
	public String toString() {
		return text;
	}
	
	
	
}
