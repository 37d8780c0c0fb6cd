package cmd.support.api.care;

import cmd.support.api.care.dto.ErrorDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Raised when a CARE desktop-API call fails for any reason - a refusal, a
 * structured error response, or a transport fault.
 *
 * <p>When CARE answers with its error shape it is captured verbatim: the
 * {@link #errorCode}, the complete {@code message}, the {@link #field}, the
 * {@link #received} value, and every {@link #details entry}. Code and text are
 * kept apart: the code is for branching, the text is for humans. When CARE
 * could not be reached, the code is the desktop's own
 * {@value CareErrorCode#NETWORK_UNAVAILABLE}.</p>
 */
public class CareApiException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The HTTP status, or {@code 0} when the call never got an answer. */
    public final int httpStatus;
    /** CARE's code, or a desktop code such as {@value CareErrorCode#NETWORK_UNAVAILABLE}. */
    public final String errorCode;
    /** The offending field, as reported by CARE. */
    public final String field;
    /** The value CARE received, as reported by CARE. */
    public final String received;
    /** The per-field error entries CARE returned, if any. */
    public final List<ErrorDetail> details;

    public CareApiException(int httpStatus, String errorCode, String message,
                            String field, String received, List<ErrorDetail> details) {
        // A blank message falls back to the error code, so getMessage() is never blank when a code
        // is supplied.
        super(message != null && !message.isBlank() ? message : errorCode);
        this.httpStatus = httpStatus;
        // A blank or null code becomes INTERNAL_ERROR, so errorCode is never null and is() cannot
        // throw.
        this.errorCode = errorCode != null && !errorCode.isBlank() ? errorCode : CareErrorCode.INTERNAL_ERROR;
        this.field = field == null ? "" : field;
        this.received = received == null ? "" : received;
        // The caller's list is kept as given, not copied.
        this.details = details == null ? new ArrayList<>() : details;
    }

    /** A transport fault, for which CARE was never reached. */
    public static CareApiException network(String detail, Throwable cause) {
        CareApiException exception = new CareApiException(0, CareErrorCode.NETWORK_UNAVAILABLE,
                "Support is temporarily unreachable: " + detail, "", "", null);
        if (cause != null) {
            // initCause works here because the exception was built without a cause, and it may be
            // set only once.
            exception.initCause(cause);
        }
        return exception;
    }

    /** True when the failure carries the given CARE code. */
    public boolean is(String code) {
        return errorCode.equals(code);
    }

    /**
     * True when retrying the same call is sensible - the transport faulted, or
     * CARE itself failed with a 5xx status.
     */
    public boolean isRetryable() {
        // Network faults have status 0, so they need this check before the 5xx test. Local
        // refusals, which also have status 0, are not retryable.
        if (is(CareErrorCode.NETWORK_UNAVAILABLE)) {
            return true;
        }
        return httpStatus >= 500;
    }

    /** True when CARE could not confirm the TIN. */
    public boolean isLookupUnavailable() {
        return is(CareErrorCode.CLIENT_LOOKUP_UNAVAILABLE);
    }

    /**
     * True when the credentials themselves are wrong rather than the ticket -
     * a desktop configuration error.
     */
    public boolean isConfigurationError() {
        // These four codes mean the key or TIN headers are wrong, and retrying the same call
        // cannot succeed.
        return is(CareErrorCode.INVALID_API_KEY)
                || is(CareErrorCode.MISSING_TIN_HEADER)
                || is(CareErrorCode.INVALID_TIN)
                || is(CareErrorCode.TIN_MISMATCH);
    }

    /** True when CARE refused by policy rather than by defect. */
    public boolean isRefusal() {
        return isConfigurationError()
                || is(CareErrorCode.TIN_NOT_REGISTERED)
                || is(CareErrorCode.CLIENT_BLOCKED);
    }

    @Override
    public String toString() {
        return "CareApiException[" + httpStatus + " " + errorCode
                + (field.isEmpty() ? "" : " field=" + field)
                + (details.isEmpty() ? "" : " details=" + details.size())
                + "] " + getMessage();
    }
}
