package cmd.support.api.assistant;

/**
 * Any failure of a chat turn. {@link #errorCode} is stable, so callers can tell
 * "retry" from "check configuration" without parsing human text.
 */
public class AssistantApiException extends Exception {

    private static final long serialVersionUID = 1L;

    public final int httpStatus;
    public final String errorCode;

    public AssistantApiException(int httpStatus, String errorCode, String message) {
        // A blank message falls back to the code, so getMessage never returns null or blank.
        super(message == null || message.isBlank() ? errorCode : message);
        this.httpStatus = httpStatus;
        // A blank code becomes SERVICE_ERROR, so is() never sees a null errorCode.
        this.errorCode = errorCode == null || errorCode.isBlank()
                ? AssistantErrorCode.SERVICE_ERROR : errorCode;
    }

    public static AssistantApiException network(String detail, Throwable cause) {
        final AssistantApiException e = new AssistantApiException(0,
                AssistantErrorCode.NETWORK_UNAVAILABLE,
                "The assistant is temporarily unreachable: " + detail);
        if (cause != null) e.initCause(cause);
        return e;
    }

    public static AssistantApiException notConfigured() {
        return new AssistantApiException(0, AssistantErrorCode.NOT_CONFIGURED,
                "The assistant is not configured on this terminal");
    }

    public boolean is(String code) { return errorCode.equals(code); }

    /** Worth one more retry, as opposed to a configuration fix. */
    public boolean isRetryable() {
        // Any status of 500 or more is retryable whatever the code; connection failures have
        // status 0 and count via NETWORK_UNAVAILABLE.
        return is(AssistantErrorCode.NETWORK_UNAVAILABLE)
                || is(AssistantErrorCode.RATE_LIMITED)
                || httpStatus >= 500;
    }

    /**
     * A failure fixed in the installation's configuration (credential or endpoint).
     */
    public boolean isConfigurationError() {
        // BAD_REQUEST is neither retryable nor a configuration error.
        return is(AssistantErrorCode.UNAUTHORIZED) || is(AssistantErrorCode.NOT_CONFIGURED);
    }

    @Override
    public String toString() {
        return "AssistantApiException[" + httpStatus + " " + errorCode + "] " + getMessage();
    }
}
