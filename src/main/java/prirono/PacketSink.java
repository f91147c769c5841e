/*
 * Single-method callback that takes an incoming HttpRequest.
 */
package prirono;

/**
 * Receives requests.
 */

public interface PacketSink {
  public void accept(HttpRequest request);
}
