package prirono.p.cjava.noobfs;

/** Thrown when a proxy authentication exchange cannot go on. */
public class AuthenticateException extends Exception {
    public AuthenticateException(final String message) {
        super(message);
    }
}
