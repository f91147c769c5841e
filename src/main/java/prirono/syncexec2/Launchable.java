package prirono.syncexec2;

public interface Launchable {
	void start();
}
