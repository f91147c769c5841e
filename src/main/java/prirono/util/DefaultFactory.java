package prirono.util;

/**
 * Default Factory implementation.
 *
 */
public class DefaultFactory implements Factory {

    /**
     * Package-private: code outside this package gets instances through StreamFactory.create.
     */
    DefaultFactory() {}
}
