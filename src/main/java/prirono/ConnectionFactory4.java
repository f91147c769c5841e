/*
 * Returns a new no-op component for any action, ignoring the action itself.
 */
package prirono;

import prirono.syncexec2.Action;

public
class ConnectionFactory4 implements ComponentProvider {
	ConnectionFactory4() {}
	
	@Override public
	ChannelWriter createComponent(Action action) {
		return new NoOpComponent();
	}
}
