package cmd.support.api.care.dto;

import java.time.Instant;

/** One ticket as CARE reports it. */
public class CareTicket {

    public boolean success;
    public String ticketNumber = "";
    /** CARE's id of the ticket; the desk keeps it as the remote id. */
    public String ticketId = "";
    public String stage = "";
    public String ticketStatus = "";
    /** Null when CARE sent none or one the desk does not know. */
    public CarePriority priority;
    public String title = "";
    public String message = "";
    public boolean resolved;
    public boolean canceled;
    public boolean awaitingClientInput;
    public String awaitingInputType = "";
    public String awaitingPrompt = "";
    public boolean canRate;
    public boolean rated;
    public int satisfactionScore;
    public String satisfactionComment = "";
    public Instant ratedAt;
    public Instant createdAt;
    public Instant updatedAt;
    /** Fields CARE ignored on a write; never null. */
    public String[] ignoredFields = new String[0];
    /** The {@code Location} header of a create, or empty. */
    public String location = "";
    /** True when a create was recognised by its idempotency key as a replay. */
    public boolean idempotentReplay;

    /** The newest server time on the ticket, or null when it carries none. */
    public Instant lastServerChange() {
        Instant newest = null;
        // Rating time counts too, so a rating made after the last update still moves this forward.
        // Null times are skipped, and on a tie the earlier pick stays.
        for (Instant at : new Instant[] { createdAt, updatedAt, ratedAt }) {
            if (at != null && (newest == null || at.isAfter(newest))) {
                newest = at;
            }
        }
        return newest;
    }

    /** Human-facing reference: the ticket number, else the id. */
    public String reference() {
        // Falls back to the id only when the number is empty. When both are empty the result is
        // empty.
        return ticketNumber.isEmpty() ? ticketId : ticketNumber;
    }

    /** Resolved or canceled: nothing more will happen on it. */
    public boolean isTerminal() {
        // Awaiting client input does not make a ticket terminal.
        return resolved || canceled;
    }
}
