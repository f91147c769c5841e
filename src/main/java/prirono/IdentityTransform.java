package prirono;

import prirono.util.Frame;

/**
 * Transformer that returns the same frame it was given, unchanged.
 */
public final class IdentityTransform implements Transformer
{
    public Frame transform(Frame buffer){ return buffer; }
}
