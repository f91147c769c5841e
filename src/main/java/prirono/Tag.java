package prirono;

/**
 * Implemented only to be recognised by type; declares no behaviour.
 */
public interface Tag {
   // no methods, just a marker
}
