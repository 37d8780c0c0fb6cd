package cmd.support.api.assistant.dto;

/**
 * One turn sent to the assistant endpoint.
 */
public class AssistantRequest {

    /** The current turn, exactly as the operator typed it. */
    public String message = "";
    /** The desk's phone number. */
    public String phone = "";
    /** Optional display name. */
    public String name = "";
    /**
     * The conversation this turn continues. Omitted on the first turn.
     */
    public String conversationId = "";
}
