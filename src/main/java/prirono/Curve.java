package prirono;

import java.math.BigInteger;
import java.security.spec.DSAParameterSpec;

/** A DSA group: prime p, subprime q and generator g. */
public final class Curve extends DSAParameterSpec {
    Curve(final BigInteger p, final BigInteger q, final BigInteger g) {
        super(p, q, g);
    }
}
