/*
 * Event listener that reports whether it is ready.
 */
package prirono;

public interface Readiness extends EventListener {
	boolean isReady2();
}
