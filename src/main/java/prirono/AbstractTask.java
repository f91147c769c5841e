/*
 * Base for executable tasks: keeps the context link and settings passed in, plus one result slot
 * that stays null until setValue writes it; subclasses supply execute, getStatus and setTimeout.
 */
package prirono;

public abstract
class AbstractTask implements Executable {
	private Object value = null;
	protected final FetchingComponent settings;
	protected final Link context;
	
	public
	AbstractTask(Link context, FetchingComponent settings) {
		this.context = context;
		this.settings = settings;
	}
	
	public abstract void
			setTimeout(int timestampDiff);
	
	public abstract int
			getStatus();
	
	public final void
			setValue(Object value) {
		this.value = value;
	}
	
	@Override public abstract void
			execute();
	
	public final Object
			getValue() {
		return this.value;
	}
}
