package prirono;

/**
 * Exception that carries the log level it is reported at.
 */
public class ClassifiedException extends RuntimeException {
    private final int errorCode;

    public ClassifiedException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The level to log t at: its own for a ClassifiedException, else 5 (error). */
    public static int getErrorCode(Throwable t) {
        return t instanceof ClassifiedException ? ((ClassifiedException) t).errorCode : 5;
    }
}
