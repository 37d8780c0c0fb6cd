package cmd.support.api.care;

/** The {@code errorCode} values CARE returns, plus the desktop's own. */
public final class CareErrorCode {

    /**
     * These strings are compared exactly against CARE's errorCode, so each value must match CARE's
     * spelling.
     */
    public static final String INVALID_API_KEY = "INVALID_API_KEY";
    public static final String MISSING_TIN_HEADER = "MISSING_TIN_HEADER";
    public static final String INVALID_TIN = "INVALID_TIN";
    public static final String TIN_MISMATCH = "TIN_MISMATCH";
    public static final String TIN_NOT_REGISTERED = "TIN_NOT_REGISTERED";
    public static final String CLIENT_BLOCKED = "CLIENT_BLOCKED";
    public static final String CLIENT_LOOKUP_UNAVAILABLE = "CLIENT_LOOKUP_UNAVAILABLE";

    /**
     * These codes describe the request content, so the same call will fail again without changes.
     */
    public static final String VALIDATION_FAILED = "VALIDATION_FAILED";
    public static final String MISSING_REQUIRED_FIELD = "MISSING_REQUIRED_FIELD";
    public static final String INVALID_PRIORITY = "INVALID_PRIORITY";
    public static final String INVALID_EMAIL = "INVALID_EMAIL";
    public static final String FIELD_TOO_LONG = "FIELD_TOO_LONG";
    public static final String FIELD_IN_QUERY_NOT_BODY = "FIELD_IN_QUERY_NOT_BODY";
    public static final String INVALID_FILTER = "INVALID_FILTER";
    public static final String INVALID_TIMESTAMP = "INVALID_TIMESTAMP";
    public static final String MALFORMED_JSON = "MALFORMED_JSON";
    public static final String UNSUPPORTED_CONTENT_TYPE = "UNSUPPORTED_CONTENT_TYPE";
    public static final String PAYLOAD_TOO_LARGE = "PAYLOAD_TOO_LARGE";

    /**
     * These codes concern a ticket's state or existence rather than the request itself.
     */
    public static final String TICKET_NOT_FOUND = "TICKET_NOT_FOUND";
    public static final String TICKET_CLOSED = "TICKET_CLOSED";
    public static final String TICKET_CANCELED = "TICKET_CANCELED";

    /** The ticket is not waiting on input from the client. */
    public static final String NOT_AWAITING_INPUT = "NOT_AWAITING_INPUT";
    /** The ticket is not yet closed. */
    public static final String TICKET_NOT_CLOSED = "TICKET_NOT_CLOSED";
    /** The ticket was canceled. */
    public static final String TICKET_WAS_CANCELED = "TICKET_WAS_CANCELED";
    /** A score outside 1..5. */
    public static final String INVALID_RATING = "INVALID_RATING";
    /** The ticket already carries a rating. */
    public static final String ALREADY_RATED = "ALREADY_RATED";

    public static final String DATABASE_UNAVAILABLE = "DATABASE_UNAVAILABLE";
    public static final String INTERNAL_ERROR = "INTERNAL_ERROR";

    // Desktop-synthesised codes.
    public static final String NETWORK_UNAVAILABLE = "NETWORK_UNAVAILABLE";
    public static final String MALFORMED_RESPONSE = "MALFORMED_RESPONSE";
    /**
     * Raised by the daemon, never by the API client, when a ticket or reply cannot be saved
     * on this terminal.
     */
    public static final String LOCAL_STORE_FAILED = "LOCAL_STORE_FAILED";

    /** An attachment could not be downloaded. */
    public static final String ATTACHMENT_FAILED = "ATTACHMENT_FAILED";

    private CareErrorCode() {
    }
}
