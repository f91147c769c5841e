/*
 * Collects key/value option entries into a map supplied by the caller, rejecting any key that
 * appears twice.
 */
package prirono;

import prirono.collect.util.HashMap;
import prirono.util.ChainedException;

public class
OptionMap implements PropertyHandler {

    private final HashMap options;

    @Override
    public void
    onEntry (
            final String key,
            final String value)
            throws ChainedException {

        // The check runs before put, so on a duplicate the first value stays and a
        // ChainedException names the key.
        if (options.containsKey(key)) {
            throw new ChainedException("Double '" + key + "' option");
        }

        options.put(key, value);
    }

    OptionMap (final HashMap options) {
        this.options = options;
    }
}
