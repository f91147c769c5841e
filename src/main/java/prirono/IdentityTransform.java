/*
 * Transformer that returns the given buffer itself, unchanged.
 */
package prirono;

import prirono.util.CharArray;

public final class IdentityTransform implements Transformer
{
    public CharArray transform(CharArray buffer){ return buffer; }
}
