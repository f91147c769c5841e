/*
 * Normalizing rule that sets one fixed key to one fixed value in a property map, or removes the
 * key when the value is null.
 */
package prirono;

import prirono.collect.util.BaseMap;

public final class PropertySetter extends NormalizingRule
{
    private final Object key;
    private final Object value;
    
    @Override
    protected void applyRules(final BaseMap map, final ConfigElement message) {
        if (this.value == null) {
            map.remove(this.key);
        }
        else {
            map.put(this.key, this.value);
        }
    }
    
    public PropertySetter(final Object value, final PropertyKey key) {
        super(false);
        // An invalid value is only logged at level 5; it is still stored and applied.
        if (value != null && !key.isValidValue(value)) {
            Logger.log((Object)(key + " cannot be " + value), 5, "socksys");
        }
        this.key = key;
        this.value = value;
    }
}
