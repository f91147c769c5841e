/*
 * Takes Actions to defer or run at once, and reports whether it has shut down.
 */
package prirono.syncexec2;

public interface OperationSink {
	boolean hasShutdown();

	boolean deferAction(Action event);

	boolean runNow(Action event);
}
