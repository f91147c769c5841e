package prirono.util;

/**
 * Interface for mapping a name to something.
 */
public interface NameResolver {

    /**
     * Maps target to an object; failures surface as ChainedException.
     */
    Object lookup(String target) throws ChainedException;
}
