/*
 * Shutdown endpoint that runs or defers Actions and can withdraw deferred shutdown tasks.
 */
package prirono.syncexec2;

public interface ShutdownEvent extends ShutdownEndpoint {
	boolean withdrawShutdownTask(Action task);

	boolean runOrDefer(Action task);

	boolean isIdle();
}
