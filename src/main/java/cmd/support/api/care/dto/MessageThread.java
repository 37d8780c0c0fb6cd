/*
 * Carries CARE's answer for one ticket's thread: its ids, any pending client-input prompt and the
 * messages.
 */
package cmd.support.api.care.dto;

import java.util.ArrayList;
import java.util.List;

/** A ticket's client-visible conversation. */
public class MessageThread {

    public boolean success;
    public String ticketId = "";
    public String ticketNumber = "";
    public boolean awaitingClientInput;
    public String awaitingInputType = "";
    public String awaitingPrompt = "";
    public int count;
    /**
     * Starts empty rather than null.
     */
    public List<CareMessage> messages = new ArrayList<>();
}
