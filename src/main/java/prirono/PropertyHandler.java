package prirono;

import prirono.util.ChainedException;

/**
 * Receives configuration entries one name/value pair at a time.
 */
public interface PropertyHandler {

    /** Called for a (name, value) pair of the configuration.
     *  Configuration errors are reported with a ChainedException.
     */
    void onEntry(String name, String value) throws ChainedException;
}
