/*
 * Hands out a Backoff on request and redeclares toString.
 */
package prirono.util;

public interface Provider {
	public Backoff getItem();
	
	@Override
	String toString();
	
}
