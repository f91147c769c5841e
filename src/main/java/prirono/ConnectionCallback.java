/*
 * Single-method callback taking a byte span, a log flag and a request buffer.
 */
package prirono;

public interface ConnectionCallback {

  public boolean onConnect(prirono.util.ByteSpan byteSpan, boolean log, prirono.util.OctoBuffer request) throws prirono.util.ChainedException;
}
