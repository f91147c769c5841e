package prirono;

import prirono.util.OctoBuffer;

/**
 * Represents a provider of buffers.
 */
public interface Provider
{
    /**
     * Retrieves a buffer from the object.
     */
    OctoBuffer get();
}
