package cmd.support.app.pg;

/** The embedded PostgreSQL could not be started; the desk then runs degraded. */
public class PgUnavailableException extends Exception {
    /**
     * Fixed, since the class adds no serialised state of its own.
     */
    private static final long serialVersionUID = 1L;

    public PgUnavailableException(String message, Throwable cause) {
        super(message, cause);
    }
}
