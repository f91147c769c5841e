/*
 * Interface declaring no members, so implementing it adds no behaviour.
 */
package prirono;

public interface NullTransport {
}
