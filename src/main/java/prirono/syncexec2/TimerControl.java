/*
 * Sleep cycle hooks; IdleTimer expects beginSleep, then optionally beginIdle, then endSleep.
 */
package prirono.syncexec2;

public interface TimerControl {

	public void endSleep();
	public void beginSleep(long initialWait) ;
	public void beginIdle();
}
