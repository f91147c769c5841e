/*
 * Something a Status can be delivered to; deliverStatus answers with a boolean.
 */
package prirono.syncexec2;

public interface StatusSink {
	boolean deliverStatus(Status status);
}
