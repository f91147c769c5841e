/*
 * An Operation with an explicit start call that begins it.
 */
package prirono.syncexec2;

public interface Launchable extends Operation {
	void start();
}
