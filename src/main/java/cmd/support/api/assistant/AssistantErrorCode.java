package cmd.support.api.assistant;

/**
 * Stable error codes the assistant UI keys off; human copy belongs to the layer that
 * renders it.
 */
public final class AssistantErrorCode {

    // HTTP-derived
    public static final String UNAUTHORIZED         = "UNAUTHORIZED";         // 401 / 403
    /**
     * Values are compared by equals in is(), so changing a string changes what callers match.
     */
    public static final String BAD_REQUEST          = "BAD_REQUEST";          // other 4xx
    public static final String RATE_LIMITED         = "RATE_LIMITED";         // 429
    public static final String SERVICE_BUSY         = "SERVICE_BUSY";         // 5xx
    public static final String SERVICE_ERROR        = "SERVICE_ERROR";        // any other failure

    // Transport-derived
    public static final String NETWORK_UNAVAILABLE  = "NETWORK_UNAVAILABLE";  // transport failure
    /**
     * Also used when the request body cannot be serialised.
     */
    public static final String MALFORMED_RESPONSE   = "MALFORMED_RESPONSE";   // 2xx with an unusable body

    // Configuration-derived (client-side)
    public static final String NOT_CONFIGURED       = "NOT_CONFIGURED";       // endpoint / token missing or unusable

    /**
     * Holds only constants and is never instantiated.
     */
    private AssistantErrorCode() { }
}
