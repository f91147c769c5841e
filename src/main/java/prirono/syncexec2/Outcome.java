/*
 * An enum whose only constant is FAILED.
 */
package prirono.syncexec2;

public enum Outcome {
	FAILED
}
