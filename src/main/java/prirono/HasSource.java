/*
 * Declares access to the ConnectionCallback that acts as the object's source.
 */
package prirono;

public interface HasSource {
	
	ConnectionCallback getSource();

}
