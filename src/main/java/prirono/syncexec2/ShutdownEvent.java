package prirono.syncexec2;

public interface ShutdownEvent extends ShutdownEndpoint {
	boolean addShutdownTask(Action task);

	boolean runOrDefer(Action task);

	boolean isIdle();
}
