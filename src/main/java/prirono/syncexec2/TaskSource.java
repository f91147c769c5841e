package prirono.syncexec2;

/**
 * Hands out tasks one at a time; peek tells whether there is another.
 */
public interface TaskSource {
	Object peek();

	Listener next();
}
