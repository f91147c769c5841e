package prirono.util;

import java.security.SecureRandom;

/**
 * A shared SecureRandom, for values that must not be guessable.
 */
public final class CryptoRandom {

    private static final SecureRandom random = new SecureRandom();

    /**
     * Returns a value from 0 up to, but not including, bound.
     */
    public static int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
