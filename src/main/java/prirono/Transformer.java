/*
 * Interface for transforming a CharArray, with an identity default and a flag computed once from
 * StringTable support.
 */
package prirono;

import prirono.util.CharArray;

public
interface Transformer {

    public static final Transformer defaultInstance = new IdentityTransform();
    public static final boolean enabled = StringTable.checkStringSupport();

    CharArray transform(CharArray ca);
}
