package prirono;

/**
 * Marker interface.
 */

public interface TagMarker {

}
