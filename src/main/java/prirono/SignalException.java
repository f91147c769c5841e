/*
 * A memberless Throwable outside Exception and Error, so catch (Exception) misses it.
 */
package prirono;

public final class SignalException extends Throwable {
}
