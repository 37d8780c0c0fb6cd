package cmd.support.api.assistant.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * The endpoint's reply to one turn: the agent's answer plus the handles needed to continue.
 * {@code conversationId} is what the desk sends back on the next turn. {@code ok} is
 * reported by the endpoint itself.
 */
public class AssistantReply {

    public boolean ok;
    public String reply = "";
    public String conversationId = "";
    /** The transcript sent by the server, if any. */
    public List<AssistantLine> lines = new ArrayList<>();

    /**
     * Best transcript to present: the server's lines, or else the reply text as a single
     * assistant line.
     */
    public List<AssistantLine> transcript() {
        // Returns the live list, not a copy; the fallback is a new list each call.
        if (lines != null && !lines.isEmpty()) return lines;
        final List<AssistantLine> fallback = new ArrayList<>();
        // A blank reply with no lines yields an empty transcript.
        if (reply != null && !reply.isBlank()) fallback.add(new AssistantLine("assistant", reply));
        return fallback;
    }
}
