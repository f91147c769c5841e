/*
 * Start-once handler whose start does nothing; INSTANCE is a shared ConnectionFactory4 provider.
 */
package prirono;

import prirono.syncexec2.StartOnceHandler;

public final class NoOpComponent extends StartOnceHandler implements ChannelWriter {
	public static final ComponentProvider INSTANCE = new ConnectionFactory4();

	@Override
    protected void onStart() { }
}
