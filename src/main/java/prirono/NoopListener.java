/*
 * Log sink that discards every entry; flush, close and reload do nothing.
 */
package prirono;

public final class NoopListener implements LogSink {
	@Override
	public void flush() {
	}
	
	@Override
	public void close() {
	}
	
	@Override
	public void write(ByteSink entry) {
	}
	
	@Override
	public void reload(){
	}
}
