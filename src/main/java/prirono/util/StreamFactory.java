package prirono.util;

import prirono.Tag;

public final class StreamFactory implements Tag {

    /**
     * Creates a default factory; the options are not used.
     *
     * @param opts
     * @returns a new DefaultFactory
     */
    public static Factory create(final Options opts) {
        // Returns a new DefaultFactory on every call. opts is ignored, so null is accepted.
        return new DefaultFactory();
    }
}
